package com.mivilin.transidentity

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/**
 * Les sons de notification du téléphone, en paires (titre, URI) dans l'ordre du système. Vide
 * quand le téléphone n'en donne pas la liste.
 */
fun notificationSounds(ctx: Context): Array<Pair<String, Uri>> {
    val rm = RingtoneManager(ctx).apply { setType(RingtoneManager.TYPE_NOTIFICATION) }
    val c = try { rm.cursor } catch (_: Exception) { null } ?: return emptyArray()
    return c.use { Array(it.count) { i -> it.moveToPosition(i); it.getString(RingtoneManager.TITLE_COLUMN_INDEX).orEmpty() to rm.getRingtoneUri(i) } }
}
