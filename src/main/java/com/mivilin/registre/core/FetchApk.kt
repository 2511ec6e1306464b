package com.mivilin.registre.core

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Télécharge le fichier de la mise à jour dans le cache, en donnant le pourcentage reçu (0..100).
 */
fun fetchApk(ctx: Context, info: JSONObject, progress: (Int) -> Unit): File {
    val f = File(ctx.cacheDir, "update.apk")
    val resp = try { Api.http.newCall(Api.req(info.optString("url")).get().build()).execute() } catch (e: IOException) { throw Api.Offline(e) }
    resp.use {
        if (it.code !in 200..299) throw Api.ApiError(it.code, "http_${it.code}", JSONObject())
        val body = it.body!!
        val total = body.contentLength()
        try {
            body.byteStream().use { input -> f.outputStream().use { out ->
                val buf = ByteArray(16 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n); done += n
                    if (total > 0) progress((done * 100 / total).toInt())
                }
            } }
        } catch (e: IOException) { throw Api.Offline(e) }
    }
    return f
}
