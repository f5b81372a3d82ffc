/*
 * Subclasses get audio focus handling here: requestFocus registers a transient request, and focus
 * changes become calls to the three abstract hooks. A grant at request time goes straight to
 * onFocusGained, while later losses and regains arrive through the listener.
 */
package media

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import app.logging.AppLogger

abstract class AudioFocusRequester(context: Context) {

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val appContext = context.applicationContext

    /**
     * This is the request last handed to the system, kept so abandonFocus can release it or the
     * next requestFocus can replace it.
     */
    private var focusRequest: AudioFocusRequestCompat? = null

    private fun buildFocusRequest(): AudioFocusRequestCompat.Builder {
        val playbackAttributes = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_ALARM)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .build()

        // Asks for transient gain with alarm usage, and setWillPauseWhenDucked(false) leaves any
        // ducking to the system.
        return AudioFocusRequestCompat
            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(playbackAttributes)
            .setOnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    // Only full loss, transient loss and full gain are forwarded, and other
                    // changes such as can-duck loss reach the empty branch.
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        AppLogger.debug(TAG, "AUDIOFOCUS_LOSS")
                        this.onFocusLost()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        AppLogger.debug(TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
                        this.onFocusLostTransient()
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        AppLogger.debug(TAG, "AUDIOFOCUS_GAIN")
                        this.onFocusGained()
                    }
                    else -> {}
                }
            }
            .setWillPauseWhenDucked(false)
    }

    fun requestFocus() {
        // Dropping the previous request first keeps repeated calls from leaving an older request
        // registered.
        focusRequest?.let { AudioManagerCompat.abandonAudioFocusRequest(audioManager, it) }
        focusRequest = buildFocusRequest().build()
        val result = AudioManagerCompat.requestAudioFocus(audioManager, focusRequest!!)

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.onFocusGained()
        }
    }

    fun abandonFocus() {
        if (focusRequest == null) {
            return
        }

        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest!!)
    }

    abstract fun onFocusGained()
    abstract fun onFocusLost()
    abstract fun onFocusLostTransient()

    companion object {
        private const val TAG = "AudioFocusRequester"
    }
}
