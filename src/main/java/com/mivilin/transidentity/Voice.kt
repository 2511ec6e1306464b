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
    // Kept for restart, which builds a new engine.
    private var app: Context? = null

    fun init(ctx: Context) {
        // Later calls are ignored, so the first context is kept.
        if (tts != null) return
        app = ctx.applicationContext
        tts = TextToSpeech(ctx.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.FRANCE
                tts?.let { tune(it) }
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

    /** Dit un texte, en démarrant le moteur au besoin. */
    fun say(ctx: Context, text: String) {
        init(ctx)
        speak(text)
    }

    /** Relance le moteur pour appliquer la voix et la vitesse choisies dans Prefs. */
    fun restart() {
        val c = app ?: return
        tts?.shutdown()
        tts = null
        ready = false
        init(c)
    }

    /**
     * Speech rate from Prefs.voiceSpeed, and the first French voice whose name or features tell
     * Prefs.voiceGender ("female", "male"); engines that tell none keep their default voice.
     */
    private fun tune(t: TextToSpeech) {
        t.setSpeechRate(Prefs.voiceSpeed)
        // The letter check keeps "male" from matching inside "female".
        val g = Regex("(^|[^a-z])" + Prefs.voiceGender)
        t.voices.orEmpty().filter { it.locale.language == "fr" }
            .firstOrNull { v -> (v.features.orEmpty() + v.name).any { g.containsMatchIn(it.lowercase()) } }
            ?.let { t.voice = it }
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
