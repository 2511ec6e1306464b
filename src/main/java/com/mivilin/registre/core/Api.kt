/*
 * Sends HTTP calls to baseUrl followed by "/api" and a path, through one shared OkHttp client. req
 * builds each request and adds a bearer token from Session when one is set. run executes the
 * request and returns the body text, turning I/O failures into Offline and non-2xx replies into
 * ApiError; some 401 replies also raise Session.expired. get, post and upload parse that text as
 * JSON, while getBytes takes its own path to return raw bytes.
 */
package com.mivilin.registre.core

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client REST minimal (OkHttp) — appels d'API robustes :
 * timeouts, en-têtes uniformes, erreurs typées, invalidation de session sur 401.
 */
object Api {
    var baseUrl: String = ""
    /**
     * Auth.login sends this as the "app" field.
     */
    var appId: String = ""

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * code is the server's "error" field, or "http_<status>" when it has none.
     */
    class ApiError(val status: Int, val code: String, val body: JSONObject) : Exception(code)
    class Offline(cause: Throwable) : Exception(cause.message, cause)

    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url("$baseUrl/api$path")
        // The token is read again for each request, so a login or logout applies to the next call.
        Session.token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    internal fun run(r: Request): String {
        val resp = try { http.newCall(r).execute() } catch (e: IOException) { throw Offline(e) }
        resp.use {
            // A body that fails while being read also counts as offline.
            val body = try { it.body?.string().orEmpty() } catch (e: IOException) { throw Offline(e) }
            // Un 401 dû à des identifiants / TOTP faux est traité par l'écran de login :
            // seuls les autres 401 marquent la session comme expirée.
            if (it.code !in 200..299) {
                // A body that is not JSON, such as an HTML page, becomes an empty object, so a 502
                // reply gives the code "http_502".
                val errBody = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
                val errorCode = errBody.optString("error", "http_${it.code}")
                if (it.code == 401 && errorCode !in listOf("invalid_credentials", "totp_required", "invalid_totp"))
                    Session.expired.value = true
                throw ApiError(it.code, errorCode, errBody)
            }
            return body
        }
    }

    fun get(path: String): Any {
        val s = run(req(path).get().build())
        // The first non-blank character picks the type, and an empty body makes JSONObject throw.
        return if (s.trimStart().startsWith("[")) JSONArray(s) else JSONObject(s)
    }

    fun getBytes(path: String): ByteArray {
        val resp = try { http.newCall(req(path).get().build()).execute() } catch (e: IOException) { throw Offline(e) }
        resp.use {
            // The body is not parsed here, so every 401 marks the session expired.
            if (it.code !in 200..299) { if (it.code == 401) Session.expired.value = true; throw ApiError(it.code, "http_${it.code}", JSONObject()) }
            return try { it.body!!.bytes() } catch (e: IOException) { throw Offline(e) }
        }
    }

    /**
     * With no body argument, "{}" is sent.
     */
    fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        JSONObject(run(req(path).post(
            body.toString().toRequestBody("application/json".toMediaType())).build()
        ))

    fun upload(bytes: ByteArray, kind: String): JSONObject {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("file", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        return JSONObject(run(req("/files").post(mp).build()))
    }
}
