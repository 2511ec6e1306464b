package com.mivilin.registre.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST sans jeton, au chemin donné tel quel après baseUrl (il porte déjà son "/api").
 */
suspend fun apiPublic(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
    JSONObject(Api.run(Request.Builder().url(Api.baseUrl + path)
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()))
}
