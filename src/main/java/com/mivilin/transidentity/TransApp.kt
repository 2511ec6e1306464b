/*
 * Application entry point that sets up process-wide singletons once at startup and gives
 * WorkManager its configuration when it first asks for it.
 */
package com.mivilin.transidentity

import android.app.Application
import androidx.work.Configuration
import com.mivilin.registre.core.Api
import com.mivilin.registre.core.Session

class TransApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration, not from a startup provider.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Session.init(this)
        Store.init(this)
        Api.baseUrl = "https://backend.example"
        Api.appId = "trans"
        Notifier.init(this)
        Msg.initChannel(this)
        // The backup restore runs after Store.init and before sync is scheduled; any exception
        // here or in the notification setup below is swallowed, so startup continues.
        try { Backup.restoreSnapshotIfEmpty(this) } catch (_: Exception) {}
        try { QuickNotif.refresh(this); SummaryScheduler.apply(this) } catch (_: Exception) {}
        SyncScheduler.periodic(this)
        Voice.init(this)
    }
}
