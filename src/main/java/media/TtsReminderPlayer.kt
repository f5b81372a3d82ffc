/*
 * Speaks reminder text through a text-to-speech wrapper, with or without transient audio focus.
 * When focus is wanted, the statement waits as a pending utterance until focus is gained, and
 * focus is abandoned when the engine reports done or error. Any focus loss stops speech.
 */
package media

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.logging.AppLogger
import java.lang.ref.WeakReference
import tts.TextToSpeechWrapper

class TtsReminderPlayer(
    tts: TextToSpeechWrapper,
    context: Context
) : AudioFocusRequester(context.applicationContext) {

    /**
     * The wrapper is held weakly, so once it is gone speak returns early and the focus hooks do
     * nothing.
     */
    private val ttsRef: WeakReference<TextToSpeechWrapper> = WeakReference(tts)
    private var currentUtterance: Utterance? = null

    /**
     * Clearing the pending utterance means each speak call plays at most once, even if focus is
     * regained later.
     */
    override fun onFocusGained() {
        currentUtterance?.speak()
        currentUtterance = null
    }

    override fun onFocusLostTransient() {
        ttsRef.get()?.stop()
    }

    override fun onFocusLost() {
        ttsRef.get()?.stop()
    }

    fun speak(statement: String, streamType: Int, requestAudioFocus: Boolean) {
        val tts = this.ttsRef.get() ?: return
        if (statement.isEmpty()) return
        this.currentUtterance = null
        this.currentUtterance = Utterance(tts, statement, streamType)
        if (requestAudioFocus) {
            requestFocus()
            tts.setProgressListener(object : UtteranceProgressListener() {
                override fun onDone(utteranceId: String?) {
                    AppLogger.debug(TAG, "onDone")
                    abandonFocus()
                }

                override fun onError(utteranceId: String?) {
                    AppLogger.debug(TAG, "onError")
                    abandonFocus()
                }

                override fun onStart(utteranceId: String?) =
                    Unit
            })
        } else {
            currentUtterance?.speak()
        }
    }

    private class Utterance(
        private val tts: TextToSpeechWrapper,
        private val statement: String,
        private val streamType: Int
    ) {
        fun speak() {
            // Equal statements get equal ids, so two calls with the same text share one id string.
            val utteranceId = statement.hashCode().toString()
            val params = Bundle().apply {
                putString("streamType", streamType.toString())
            }
            // QUEUE_FLUSH drops anything still queued or speaking, so a new reminder cuts off the
            // previous one.
            tts.speak(
                statement,
                TextToSpeech.QUEUE_FLUSH,
                params,
                utteranceId
            )
        }

        fun stop() {
            tts.stop()
        }
    }

    companion object {
        private const val TAG = "TTSReminder"
    }
}
