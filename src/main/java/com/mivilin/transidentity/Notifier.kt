package com.mivilin.transidentity

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/** Canal des notifications d'opérations détectées. */
object Notifier {
    const val TX = "operations"

    /**
     * The channel itself is silent: a channel's sound is fixed once created, so Alerts plays the
     * sound and vibration of each network and type rule itself.
     */
    fun init(ctx: Context) {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannelCompat.Builder(TX, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Opérations détectées").setSound(null, null).setVibrationEnabled(false).build())
    }
}
