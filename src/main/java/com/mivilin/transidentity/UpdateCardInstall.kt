package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

/**
 * Ouvre l'installateur du système sur le fichier téléchargé, partagé par le FileProvider
 * "<package>.files". When no installer can be opened, the reason goes to err.
 */
internal fun updateCardInstall(ctx: Context, err: MutableState<String?>, file: File) {
    try {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) {
        err.value = "Installation impossible : " + (e.message ?: e.javaClass.simpleName)
    }
}
