/*
 * build fills a code template, and launch dials the result as a call, optionally on a given phone
 * account.
 */
package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Construit et lance les codes USSD. */
object Ussd {

    /**
     * Example: template {num}*{amt}# with num8 12345678 and amount 500 gives 12345678*500#.
     */
    fun build(template: String, num8: String, amount: Long): String =
        template.replace("{num}", num8).replace("{amt}", amount.toString())

    fun launch(ctx: Context, code: String, handle: PhoneAccountHandle?) {
        // Each # becomes %23, since a raw # in a tel: URI would start a fragment and cut the code
        // short.
        val encoded = code.replace("#", Uri.encode("#"))
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$encoded"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (handle != null) intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
        ctx.startActivity(intent)
    }
}
