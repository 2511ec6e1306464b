/*
 * Packages, as a no-argument callback, building the closing text for a period's records and
 * sharing it.
 */
package com.mivilin.transidentity

import android.content.Context

import org.json.JSONObject

internal class ShareClosingTextAction(
    private val ctx: Context,
    private val p: Period,
    private val recs: List<JSONObject>
) : () -> Unit {
    override fun invoke() = Export.shareText(ctx, Export.closingText(p, recs))
}
