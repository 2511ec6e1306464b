/*
 * Downloads an update APK and hands it to the system installer. A click launches a coroutine that
 * fetches the bytes from the JSON's url on the IO dispatcher, writes them to update.apk in the
 * cache directory, exposes the file as a content Uri and starts an install view. Progress goes 0,
 * 80, 100, or -1 with a message in err on any exception.
 */
package com.mivilin.registre.core

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateBannerClick(private val scope: CoroutineScope, private val ctx: Context, private val err: MutableState<String?>, private val progress: MutableState<Int>, private val v: JSONObject) : () -> Unit {
    override fun invoke() {
        scope.launch {
            err.value = null; progress.value = 0
            try {
                val bytes = withContext(Dispatchers.IO) { Api.getBytes(v.optString("url")) }
                progress.value = 80
                val f = File(ctx.cacheDir, "update.apk")
                withContext(Dispatchers.IO) { f.writeBytes(bytes) }
                progress.value = 100
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".core.files", f)
                // The read grant lets the installer open the content Uri.
                ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) { err.value = "Téléchargement impossible. Vérifiez votre connexion."; progress.value = -1 }
        }
    }
}
