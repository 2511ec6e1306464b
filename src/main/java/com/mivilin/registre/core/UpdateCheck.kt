/*
 * Callable that passes currentCode to Updater.check and returns its JSON result.
 */
package com.mivilin.registre.core

import org.json.JSONObject

class UpdateCheck(private val currentCode: Int) : () -> JSONObject? {
    override fun invoke() = Updater.check(currentCode)
}
