package com.mivilin.transidentity

import android.graphics.Bitmap

/**
 * Turns the frame into the card photo: rotated by the angle OCR read it at, shrunk and
 * compressed. A failed compression keeps the previous photo.
 */
internal fun processBitmap(bmp: Bitmap, rotation: Int, holder: PhotoHolder) {
    JpegUtil.compress(bmp, rotation)?.let { holder.bytes = it }
}
