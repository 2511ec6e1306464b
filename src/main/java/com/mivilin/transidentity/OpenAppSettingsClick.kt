/*
 * Click handler that opens the system app-details settings page for this app, pointing the intent
 * at a package: URI built from the context's own package name.
 */
package com.mivilin.transidentity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class OpenAppSettingsClick(private val ctx: Context) : () -> Unit {
            override fun invoke() {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}")
                    )
                )
            }
        }
