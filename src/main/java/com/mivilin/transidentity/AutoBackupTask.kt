package com.mivilin.transidentity

import android.content.Context

/** Sauvegarde auto best-effort ; échec silencieux (renvoie false). */
internal suspend fun autoBackupTask(ctx: Context): Boolean = try {
    // Any exception becomes false, the same as autoBackup's own false result.
    Backup.autoBackup(ctx)
} catch (e: Exception) {
    false
}
