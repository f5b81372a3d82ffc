/*
 * Wraps one Android TextToSpeech engine and forwards setup and speech calls to it until shutdown()
 * drops it; after that each call is skipped and instead logged and reported as an error. The
 * caller's onInit receives true only when the engine reports SUCCESS.
 */
package tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.logging.AppLogger
import app.report.ErrorReporter
import java.util.Locale

class TextToSpeechWrapper(
        context: Context, engine: String,
        onInit: (success: Boolean) -> Unit
) {

    /**
     * The engine starts initializing during construction, and onInit arrives later through the
     * listener, so calls made before then reach an engine that has not finished initializing.
     */
    private var tts: TextToSpeech? = TextToSpeech(context, {
        notifyInit(onInit, it)
    }, engine)

    private fun ensureReady() {
        if (tts == null) {
            // The exception is never thrown; it only captures the current call stack as text.
            val error = RuntimeException("tts is gone").stackTraceToString()
            AppLogger.error("TextToSpeechWrapper", error)
            // Newlines become '>' so that the reported exception's message is a single line.
            error.replace("\n", ">").let {
                ErrorReporter.report(RuntimeException(it))
            }
        }
    }

    private fun notifyInit(
            onInit: (success: Boolean) -> Unit,
            status: Int
    ) {
        onInit(status == TextToSpeech.SUCCESS)
    }

    fun setLanguage(locale: Locale) {
        ensureReady()
        tts?.setLanguage(locale)
    }

    fun setProgressListener(listener: UtteranceProgressListener) {
        ensureReady()
        tts?.setOnUtteranceProgressListener(listener)
    }

    fun setPitch(pitch: Float) {
        ensureReady()
        tts?.setPitch(pitch)
    }

    fun setSpeechRate(rate: Float) {
        ensureReady()
        tts?.setSpeechRate(rate)
    }

    fun shutdown() {
        // A second shutdown() finds tts null, so it only logs and reports.
        ensureReady()
        tts?.shutdown()
        // Nulling the engine turns every later call into a reported no-op.
        tts = null
    }

    fun speak(
            text: CharSequence,
            queueMode: Int,
            params: Bundle,
            utteranceId: String
    ) {
        ensureReady()
        tts?.speak(text, queueMode, params, utteranceId)
    }

    fun stop() {
        ensureReady()
        tts?.stop()
    }
}
