package com.mivilin.registre.core

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Télécharge le fichier de la mise à jour dans le cache, en donnant le pourcentage atteint.
 */
fun fetchApk(ctx: Context, info: JSONObject, progress: (Int) -> Unit): File {
    val bytes = Api.getBytes(info.optString("url"))
    progress(80)
    val f = File(ctx.cacheDir, "update.apk").apply { writeBytes(bytes) }
    progress(100)
    return f
}
