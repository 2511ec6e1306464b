/*
 * Callable that decodes an image Uri through ImageUtil and returns JPEG bytes, or null when
 * decoding yields no bitmap.
 */
package com.mivilin.registre.core

import android.content.Context
import android.net.Uri

class PhotoBytes(private val ctx: Context, private val uri: Uri) : () -> ByteArray? {
    override fun invoke(): ByteArray? { val bmp = ImageUtil.decode(ctx, uri); return if (bmp != null) ImageUtil.jpeg(bmp) else null }
}
