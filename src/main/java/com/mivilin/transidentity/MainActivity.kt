package com.mivilin.transidentity

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    /// Elapsed realtime of the last onStop(), used to re-lock after a timeout.
    private var lastStop = 0L

    val locked = mutableStateOf(true)
    /// Record id taken from the intent's "rec" extra.
    val openRec = mutableStateOf<String?>(null)
    /// Navigation target taken from the intent's "goto" extra.
    val goto = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Prefs.allowScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        openRec.value = intent?.getStringExtra("rec")
        if (intent?.getBooleanExtra("msg", false) == true) NavState.tab = 3
        goto.value = intent?.getStringExtra("goto")
        setContent {
            TransTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Root(locked, openRec, goto)
                }
            }
        }
    }

    /// An intent delivered while the activity is alive arrives here rather than
    /// onCreate — pick its extras up live.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("rec")?.let { openRec.value = it }
        if (intent.getBooleanExtra("msg", false)) NavState.tab = 3
        intent.getStringExtra("goto")?.let { goto.value = it }
    }

    override fun onStop() {
        super.onStop()
        lastStop = SystemClock.elapsedRealtime()
        /// Local backup snapshot, taken off the main thread; failures are ignored.
        val app = applicationContext
        Thread { try { Backup.snapshotLocal(app) } catch (_: Exception) {} }.start()
    }

    /// Re-lock after more than a minute in the background, then re-check the SMS
    /// permission.
    override fun onStart() {
        super.onStart()
        if (lastStop != 0L &&
            SystemClock.elapsedRealtime() - lastStop > 60_000L
        ) {
            locked.value = true
        }
        DeviceEvents.checkSmsPermission(this)
    }
}
