package com.mivilin.transidentity

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.ByteArrayOutputStream

/**
 * Pré-traitement photo : pivote l'image selon l'angle donné, la réduit à maxSide
 * puis la compresse en JPEG. Renvoie null en cas d'échec.
 */
object JpegUtil {
    /**
     * runCatching turns any throwable, including a failed allocation, into null.
     */
    fun compress(src: Bitmap, deg: Int, maxSide: Int = 1600, quality: Int = 80): ByteArray? = runCatching {
        // Multiples of 360 need no rotation, so the matrix stays identity.
        val m = Matrix(); if (deg % 360 != 0) m.postRotate(deg.toFloat())
        var bmp = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        // Images are only shrunk, never enlarged. For example, 4000×3000 with maxSide 1600 gives
        // scale 0.4, so the result is 1600×1200.
        val scale = maxSide.toFloat() / maxOf(bmp.width, bmp.height)
        if (scale < 1f) bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }.getOrNull()
}
