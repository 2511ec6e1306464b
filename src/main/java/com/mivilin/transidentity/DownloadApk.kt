package com.mivilin.transidentity

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Télécharge le fichier de la mise à jour (sans jeton : le lien s'ouvre aussi dans un navigateur)
 * en donnant le pourcentage reçu, 0..100, quand la taille est connue.
 */
internal fun downloadApk(fullUrl: String, file: File, progress: (Int) -> Unit) {
    val c = URL(fullUrl).openConnection() as HttpURLConnection
    try {
        if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
        val total = c.contentLengthLong
        c.inputStream.use { input -> file.outputStream().use { out ->
            val buf = ByteArray(16 * 1024)
            var done = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n); done += n
                if (total > 0) progress((done * 100 / total).toInt())
            }
        } }
    } finally {
        c.disconnect()
    }
}
