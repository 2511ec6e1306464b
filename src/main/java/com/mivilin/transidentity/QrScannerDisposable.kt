package com.mivilin.transidentity

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

/** Libère la caméra quand le scanner quitte la composition. */
internal class QrScannerDisposable(private val providerRef: Array<ProcessCameraProvider?>) :
    DisposableEffectResult {
    override fun dispose() {
        try {
            // The slot stays null if no camera was bound. Unbind errors are ignored during
            // disposal.
            providerRef[0]?.unbindAll()
        } catch (_: Exception) {
        }
    }
}
