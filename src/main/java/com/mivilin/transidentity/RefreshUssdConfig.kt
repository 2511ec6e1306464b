package com.mivilin.transidentity

/**
 * Suspending wrapper; callers must invoke it from a coroutine.
 */
suspend fun refreshUssdConfig(): UssdConfig = UssdConfig.refresh()
