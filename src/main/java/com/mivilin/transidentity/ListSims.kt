package com.mivilin.transidentity

import android.content.Context

/**
 * Suspending wrapper over Sims.list; callers need a coroutine and a Context.
 */
suspend fun listSims(ctx: Context): List<SimInfo> = Sims.list(ctx)
