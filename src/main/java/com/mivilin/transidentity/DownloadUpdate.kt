package com.mivilin.transidentity

import androidx.compose.runtime.MutableIntState
import java.io.File

/** Supprime l'ancien fichier puis télécharge l'APK en suivant la progression. */
internal fun downloadUpdate(file: File, fullUrl: String, progress: MutableIntState) {
    // The result is ignored, so a missing previous file is not an error.
    file.delete()
    downloadApk(fullUrl, file, UpdateProgressSetter(progress = progress))
}
