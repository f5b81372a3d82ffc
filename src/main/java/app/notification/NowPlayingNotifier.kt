package app.notification

import B4.e_2
import M3.m1_2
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
    notificationListener: e_2.g_2
) {
    private val notificationManager: e_2

    init {
        val controller = MediaControllerCompat(context, sessionToken)
        notificationManager =
            e_2.c_2(context, 45881, "com.valsatec.android.podcast.NOW_PLAYING")
                .b(R.drawable.ic_cc_nowplaying)
                .c(MediaDescriptionAdapter(controller))
                .d(notificationListener)
                .e(PctSdk.config.theme.notificationIcon)
                .a()
        with(notificationManager) {
            t(sessionToken)
            A(NotificationCompat.VISIBILITY_PUBLIC)
            v(PctSdk.config.theme.notificationIcon)
            x(false)
            y(false)
            z(true)
            w(true)
        }
    }

    /**
     * Runs at once on the main thread. From any other thread the work is posted and happens after
     * this call returns.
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
            // A null player clears the notification.
            notificationManager.u(null)
        })
    }

    fun updatePlayer(player: m1_2) {
        runOnMainThread(Runnable {
            notificationManager.u(player)
        })
    }

    private inner class MediaDescriptionAdapter(
        private val controller: MediaControllerCompat
    ) : e_2.e_3 {
        private var lastArtworkUri: Uri? = null
        var artworkBitmap: Bitmap? = null

        override fun a(player: m1_2): PendingIntent? {
            return controller.sessionActivity
        }

        override fun c(player: m1_2): String? {
            return controller.b().e().l().toString()
        }

        override fun d(player: m1_2): String {
            return controller.b().e().k().toString()
        }

        override fun e(player: m1_2, callback: e_2.b_2): Bitmap? {
            val artworkUri: Uri? = controller.b().e().e()
            // Reloads when the artwork URI changes or no bitmap is held yet. The image arrives
            // later through the callback, and this call returns null.
            if (lastArtworkUri != artworkUri || artworkBitmap == null) {
                lastArtworkUri = artworkUri

                PctSdk.config.imageLoader.load(
                    artworkUri.toString(),
                    listener = object : ImageLoader.Listener {
                        // Failures are ignored, and no artwork is delivered for this request.
                        override fun onLoadFailed(view: ImageView?, error: Throwable?) {}

                        // A null bitmap is not passed on and leaves artworkBitmap null, so the
                        // next request loads again.
                        override fun onLoaded(view: ImageView?, bitmap: Bitmap?) {
                            artworkBitmap = bitmap
                            artworkBitmap?.let {
                                callback.a(it)
                            }
                        }
                    }
                )
            } else {
                // If the URI is unchanged and a bitmap is cached, it is returned directly without
                // a new load.
                return artworkBitmap
            }
            return null
        }
    }
}
