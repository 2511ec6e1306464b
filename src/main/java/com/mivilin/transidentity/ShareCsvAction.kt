/*
 * Packages, as a no-argument callback, sharing a period's records as CSV through Export.
 */
package com.mivilin.transidentity

import android.content.Context

import org.json.JSONObject

internal class ShareCsvAction(
    private val ctx: Context,
    private val p: Period,
    private val recs: List<JSONObject>
) : () -> Unit {
    override fun invoke() = Export.shareCsv(ctx, p, recs)
}
