/*
 * Runs the app once under native graphics and reports what it shows. show() starts the stub
 * servers, binds the media service and builds the first intent from system properties. It then
 * follows activity launches, gathers the texts of the last activity from its views and Compose
 * semantics, and draws its decor view into a PNG. NativeFonts, registered in @Config, feeds the
 * system font lookup from fonts extracted into a temp directory.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.fonts.SystemFonts
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.text.FontConfig
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import stubs.StubServers
import stubs.TransitServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import java.io.File
import java.io.FileOutputStream
import java.net.JarURLConnection
import java.time.Duration

/**
 * The README's start command: starts the app from its manifest (the Application, then the
 * launcher activity, or -Dscreen=<activity class> with -Duri=<deep link> and -Dextras=k=v,k=v),
 * follows the activities it starts, prints the texts on the screen and writes -Dpng (screen.png).
 * The servers the app reaches are the replacements of stubs/, started on this machine.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ScreenRunner.NativeFonts::class])
class ScreenRunner {
    /**
     * Robolectric's native runtime takes the first "fonts/" on the classpath for its font dir, and the
     * app's fonts.R puts target/classes/fonts/ first: this points the system fonts at its own jar's fonts.
     */
    @Implements(value = SystemFonts::class, minSdk = 29, isInAndroidSdk = false)
    class NativeFonts {
        companion object {
            /**
             * Extracted once per JVM and kept across runs. The .complete marker is written only
             * after every file is copied, so an extraction cut short is redone the next time.
             */
            private val fontDir: String by lazy {
                val dir = File(System.getProperty("java.io.tmpdir"), "screen-runner-fonts")
                if (!File(dir, ".complete").exists()) {
                    // The first fonts/fonts.xml on the classpath must sit inside a jar: a missing
                    // resource throws at !!, and a directory URL fails the cast.
                    val url = NativeFonts::class.java.classLoader.getResource("fonts/fonts.xml")!!
                    val jar = (url.openConnection() as JarURLConnection).jarFile
                    jar.entries().asSequence().filter { it.name.startsWith("fonts/") && !it.isDirectory }.forEach {
                        val file = File(dir, it.name.removePrefix("fonts/")).apply { parentFile.mkdirs() }
                        jar.getInputStream(it).use { input -> file.outputStream().use { out -> input.copyTo(out) } }
                    }
                    File(dir, ".complete").createNewFile()
                }
                // Ends with a separator because callers append file names such as fonts.xml to it.
                dir.absolutePath + File.separator
            }

            @JvmStatic
            @Implementation(minSdk = 31)
            fun getSystemFontConfigInternal(
                fontsXml: String?, systemFontDir: String?, oemXml: String?, productFontDir: String?,
                updatableFontMap: Map<String, File>?, lastModifiedDate: Long, configVersion: Int,
            ): FontConfig {
                // Sets the native runtime's font-dir property to the same directory. It then calls
                // the real method with fonts.xml and the font dir replaced and the OEM and product
                // paths dropped.
                System.setProperty("robolectric.nativeruntime.fontdir", fontDir)
                return reflector(Internal::class.java).getSystemFontConfigInternal(
                    fontDir + "fonts.xml", fontDir, null, null, updatableFontMap, lastModifiedDate, configVersion)
            }
        }

        @ForType(SystemFonts::class)
        interface Internal {
            @Static @Direct
            fun getSystemFontConfigInternal(
                fontsXml: String?, systemFontDir: String?, oemXml: String?, productFontDir: String?,
                updatableFontMap: Map<String, File>?, lastModifiedDate: Long, configVersion: Int,
            ): FontConfig
        }
    }

    @Test
    fun show() {
        // The app's servers are replaced by the working stand-ins of stubs/ on this machine.
        TransitServer.url
        StubServers.configServer()
        StubServers.collector()
        val app = RuntimeEnvironment.getApplication()
        // The system binds the app to its media service on a device; Robolectric needs it handed in.
        podcast2.PodcastServiceBinding.bind(app)
        // With no screen property, the launcher activity from the manifest is used.
        val screen = System.getProperty("screen").orEmpty().ifBlank {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        }
        var intent = Intent().setClassName(app, screen)
        System.getProperty("uri").orEmpty().takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        // Entries without '=' are skipped, and only the first '=' splits. So "id=42,q=a=b" gives
        // the Int extra id=42 and the String extra q="a=b".
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            value.toIntOrNull()?.let { number -> intent.putExtra(key, number) } ?: intent.putExtra(key, value)
        }
        var activity: Activity? = null
        // Follows at most five activities. Each is set up through resume and the looper runs three
        // seconds. The next intent is taken only if it names a component and the current activity
        // is finishing. A forwarding screen is therefore passed through, while one that opens
        // another on top stays the result.
        for (step in 0 until 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val current = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            println("screen: ${type.name}")
            activity = current
            val next = shadowOf(current).nextStartedActivity ?: break
            if (next.component == null || !current.isFinishing) break
            intent = next
        }
        val root = activity!!.window.decorView
        texts(root).forEach { println("text: $it") }
        val png = File(System.getProperty("png").orEmpty().ifBlank { "screen.png" })
        // Both sides are kept at least 1 because Bitmap.createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${png.absolutePath}")
    }

    /**
     * Collects texts depth first. A view that is not VISIBLE is skipped with its whole subtree, a
     * Compose root is read through its semantics, and blank TextView texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the unmerged tree, where each text stays on the node that set it, and lists a node's
     * own texts before its children's.
     */
    private fun semantics(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { semantics(it) }
}
