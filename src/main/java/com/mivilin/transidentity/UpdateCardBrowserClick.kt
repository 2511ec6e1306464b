/*
 * Click handler that opens the update file's full address through a view intent.
 */
package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class UpdateCardBrowserClick(
    private val ctx: Context,
    private val fullUrl: String
) : () -> Unit {
    override fun invoke() {
        // NEW_TASK is required because ctx need not be an Activity.
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(fullUrl),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
