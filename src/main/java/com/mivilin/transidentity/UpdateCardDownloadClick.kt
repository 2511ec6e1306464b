/*
 * Click handler for the update download. Without permission to install packages, it puts
 * instructions in err and opens the system screen that grants that permission. With permission, it
 * downloads the file into the cache and hands it to updateCardInstall. progress and err are the
 * card's state, so each write here changes what the card shows.
 */
package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

internal class UpdateCardDownloadClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
    private val progress: MutableIntState,
    private val fullUrl: String
) : () -> Unit {
    override fun invoke() {
        // Nothing is downloaded until the permission is granted; after granting it, the user taps
        // again.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            err.value =
                "Autorisez d'abord l'installation depuis cette application (écran qui s'ouvre), " +
                    "puis revenez ici et réessayez."
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } else scope.launch {
            err.value = null
            // Setting 0 before the download swaps the buttons for the progress bar at once.
            progress.intValue = 0
            try {
                val file = File(
                    ctx.cacheDir,
                    "update.apk",
                )
                // The download runs on the IO dispatcher, while the state writes around it stay on
                // the scope's dispatcher.
                withContext(Dispatchers.IO)
                {
                    downloadUpdate(
                        file,
                        fullUrl,
                        progress,
                    )
                }
                // Reset before the installer opens, so the buttons come back whether or not the
                // install starts.
                progress.intValue = -1
                updateCardInstall(
                    ctx,
                    err,
                    file,
                )
            } catch (e: Exception) {
                // On a download failure the buttons return, and the message points to the browser
                // button instead.
                progress.intValue = -1
                err.value =
                    "Téléchargement impossible : " + (e.message ?: e.javaClass.simpleName) +
                        " Vous pouvez aussi utiliser le navigateur."
            }
        }
    }
}
