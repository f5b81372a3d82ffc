/*
 * Builds an ExoPlayer notification bound to a media session and lets callers attach or detach the
 * player from any thread by moving those calls onto the main looper. The init block creates a
 * MediaControllerCompat from the session token, and the inner adapter reads title, subtitle,
 * content intent and artwork URI from it, so the notification text follows the session's metadata.
 * Artwork is loaded asynchronously through the configured image loader and cached along with its
 * URI. The adapter returns the cached bitmap on later calls, or delivers a new one through the
 * callback once it arrives.
 */
package app.notification

import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.Player
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import app.pageconfig.ImageLoader
import app.pageconfig.PctSdk
import podcast.R

/**
 * Shows the media notification for the now playing session.
 */
class NowPlayingNotifier(
    private val context: Context,
    sessionToken: MediaSessionCompat.Token,
    notificationListener: PlayerNotificationManager.NotificationListener
) {
    private val notificationManager: PlayerNotificationManager

    /**
     * The controller and the manager are built from the same token, so the text the adapter reads
     * and the session the notification controls belong to one session.
     */
    init {
        val controller = MediaControllerCompat(context, sessionToken)
        notificationManager =
            PlayerNotificationManager.Builder(context, 45881, "com.valsatec.android.podcast.NOW_PLAYING")
                .setSmallIconResourceId(R.drawable.ic_cc_nowplaying)
                .setMediaDescriptionAdapter(MediaDescriptionAdapter(controller))
                .setNotificationListener(notificationListener)
                .setSmallIconResourceId(PctSdk.config.theme.notificationIcon)
                .build()
        // Settings applied after build: public visibility shows the full controls on the lock
        // screen, next and previous buttons are hidden, and rewind and fast-forward are shown.
        with(notificationManager) {
            setMediaSessionToken(sessionToken)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setSmallIcon(PctSdk.config.theme.notificationIcon)
            setUseNextAction(false)
            setUsePreviousAction(false)
            setUseRewindAction(true)
            setUseFastForwardAction(true)
        }
    }

    /**
     * Runs the runnable at once when the caller is already on the main looper; otherwise it posts
     * the runnable, which then runs later in posting order.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * Clears the player from the notification.
     */
    fun hideNotification() {
        runOnMainThread(Runnable {
            notificationManager.setPlayer(null)
        })
    }

    /**
     * Attaches the given player on the main thread, replacing any player set before.
     */
    fun updatePlayer(player: Player) {
        runOnMainThread(Runnable {
            notificationManager.setPlayer(player)
        })
    }

    private inner class MediaDescriptionAdapter(
        private val controller: MediaControllerCompat
    ) : PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * Together with artworkBitmap this forms a one-entry cache, valid only while the URI is
         * unchanged and the bitmap is non-null.
         */
        private var lastArtworkUri: Uri? = null
        var artworkBitmap: Bitmap? = null

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return controller.sessionActivity
        }

        override fun getCurrentContentText(player: Player): String? {
            return controller.metadata?.description?.subtitle?.toString()
        }

        override fun getCurrentContentTitle(player: Player): String {
            return controller.metadata.description.title.toString()
        }

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            val artworkUri: Uri? = controller.metadata.description.iconUri
            // Loads again when the URI changed or nothing is cached. For example, if an earlier
            // load failed for the same URI, the bitmap stays null and the next call retries;
            // clearing it first keeps an old image from showing for a new URI.
            if (lastArtworkUri != artworkUri || artworkBitmap == null) {
                lastArtworkUri = artworkUri
                artworkBitmap = null

                PctSdk.config.imageLoader.load(
                    artworkUri.toString(),
                    listener = object : ImageLoader.Listener {
                        override fun onLoadFailed(view: ImageView?, error: Throwable?) {}

                        // Storing the bitmap lets the next call with the same URI return it
                        // directly, and a null bitmap is never passed to the callback.
                        override fun onLoaded(view: ImageView?, bitmap: Bitmap?) {
                            artworkBitmap = bitmap
                            artworkBitmap?.let {
                                callback.onBitmap(it)
                            }
                        }
                    }
                )
            } else {
                return artworkBitmap
            }
            // While a load is pending, no large icon is returned.
            return null
        }
    }
}
