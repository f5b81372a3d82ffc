/*
 * Plays the alarm ringtone from settings on a loop and falls back to a bundled sound if that
 * ringtone fails to load. start only requests focus, and the focus hooks create, pause or release
 * the player. stopAndRelease ends playback and gives focus back.
 */
package media

import alarm.R
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import app.report.ErrorReporter
import app.settings.SettingsHelper

class LoopingMediaPlayer(context: Context) :
    AudioFocusRequester(context.applicationContext) {

    private val context: Context = context.applicationContext
    /**
     * Null until focus is first gained and again after a full loss, so the next gain builds a
     * fresh player.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Any failure with the configured ringtone, such as an unparsable or unreadable URI, switches
     * to the raw resource, and a failure there is only reported, leaving the alarm silent.
     */
    private fun startPlayback(player: MediaPlayer) {
        try {
            val ringtoneUri = SettingsHelper(context).alarmServiceRingtone
            player.setDataSource(context, Uri.parse(ringtoneUri))
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.isLooping = true
            player.prepare()
            player.start()
        } catch (e: Exception) {
            // Fall back to the bundled sound
            try {
                // reset returns the player to idle so a new data source can follow the partial
                // setup above.
                player.reset()
                val afd = context.resources.openRawResourceFd(R.raw.reminder)
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                player.isLooping = true
                player.prepareAsync()
                player.setOnPreparedListener { it?.start() }
            } catch (e: Exception) {
                ErrorReporter.reportDelayed(e, 500L)
            }
        }
    }

    /**
     * Exceptions from stop are swallowed. The player is released and mediaPlayer becomes null
     * even if stop throws.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
        } finally {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun start() {
        requestFocus()
    }

    /**
     * A player that is still present was paused by a transient loss, so it is resumed rather than
     * rebuilt.
     */
    override fun onFocusGained() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.let { startPlayback(it) }
        } else {
            mediaPlayer?.start()
        }
    }

    /**
     * Rewinding here means a later regain restarts the sound from its beginning.
     */
    override fun onFocusLostTransient() {
        mediaPlayer?.pause()
        mediaPlayer?.seekTo(0)
    }

    override fun onFocusLost() {
        releasePlayer()
    }

    fun stopAndRelease() {
        try {
            releasePlayer()
        } catch (e: Exception) {
        } finally {
            abandonFocus()
        }
    }

    companion object
}
