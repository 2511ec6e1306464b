package com.mivilin.transidentity

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy

/** Au démarrage : remet le bilan du soir en accord avec les réglages. */
object SummaryScheduler {
    fun apply(ctx: Context) = DailySummary.schedule(ctx, ExistingPeriodicWorkPolicy.KEEP)
}
