/*
 * Hands module-internal callers Store's records as JSON objects, suspending while Store.all()
 * runs.
 */
package com.mivilin.transidentity

import org.json.JSONObject

/**
 * Callable only from a coroutine or another suspend function.
 */
internal suspend fun loadRecords(): List<JSONObject> = Store.all()
