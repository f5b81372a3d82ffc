package podcast2

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import com.valsatec.android.podcast.service.media.server.PodcastService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the podcast media service and lets the app's media browser bind to it, as the system
 * does on a device.
 */
object PodcastServiceBinding {
    fun bind(app: Application): PodcastService {
        val component = ComponentName(app, PodcastService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        val controller = Robolectric.buildService(PodcastService::class.java, intent).create()
        val binder = controller.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        return controller.get()
    }
}
