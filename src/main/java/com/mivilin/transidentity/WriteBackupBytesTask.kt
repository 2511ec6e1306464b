/*
 * Writes the whole byte array to the Uri's output stream, then closes it.
 */
package com.mivilin.transidentity

import android.content.Context
import android.net.Uri

internal suspend fun writeBackupBytes(
    ctx: Context,
    uri: Uri,
    data: ByteArray,
) {
    ctx.contentResolver.openOutputStream(uri)?.use { it.write(data) }
}
