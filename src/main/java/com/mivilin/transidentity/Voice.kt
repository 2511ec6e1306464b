package com.mivilin.transidentity

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Synthèse vocale en français.
 *
 * Tant que le moteur vocal charge, les messages s'empilent et sont dits dans
 * l'ordre dès qu'il est prêt.
 */
object Voice {
    private var tts: TextToSpeech? = null
    private var ready = false
    private val queue = ArrayDeque<String>()

    fun init(ctx: Context) {
        // Later calls are ignored, so the first context is kept.
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.FRANCE
                ready = true
                // Messages queued while loading are spoken in arrival order.
                while (queue.isNotEmpty()) say(queue.removeFirst())
            }
        }
    }

    private fun say(t: String) {
        // QUEUE_ADD appends, so a new message does not cut off one already playing.
        tts?.speak(t, TextToSpeech.QUEUE_ADD, null, "tx")
    }

    fun speak(text: String) {
        if (ready) say(text) else queue.addLast(text)
    }

    /** Coupe la parole en cours. */
    fun stop() {
        tts?.stop()
    }

    /**
     * Any network other than orange or moov is announced as Telecel Money.
     */
    fun networkSpoken(net: String): String = when (net) {
        "orange" -> "Orange Money"
        "moov" -> "Moov Money"
        else -> "Telecel Money"
    }
}
