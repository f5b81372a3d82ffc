/*
 * Keeps process-wide facts about the running app (build type, region, locale, tablet flag, column
 * limit and a logging switch) in one singleton. init(context) fills the context-derived values,
 * and isChinese() throws until init has run because locale is lateinit. Region is worked out from
 * the package name but read through regionLazy, so its value is fixed at the first read of region.
 */
package app.settings

import android.content.Context
import android.os.Build
import app.config.RemoteConfig
import app.resources2.RawIds
import util.DeviceTypeUtils

object AppEnvironment {
    val instance: AppEnvironment get() = this

    val buildType: BuildType = BuildType.current()

    var isLoggingEnabled = false
        private set

    private lateinit var locale: SettingsHelper.AppLocale

    private var tablet = false

    @JvmStatic
    var maxColumns: Int = 0
        private set

    @JvmStatic
    val region: Region2
        get() = regionLazy.value

    private val debugBuild by lazy {
        buildType == BuildType.Debug
    }

    /**
     * True for Debug or Dogfood builds, or on API 29 and above when the remote reminder flag is
     * on; the value is computed once and kept for the process.
     */
    val isInternalBuild by lazy {
        val isDebugOrDogfood = buildType == BuildType.Debug || buildType == BuildType.Dogfood
        val isAboveP = Build.VERSION.SDK_INT > 28
        val reminderEnabled = RemoteConfig.enableNotificationAsReminder
        isDebugOrDogfood || isAboveP && reminderEnabled
    }

    /**
     * If region is read before init, cachedRegion is still null, so the value fixed here is Taiwan
     * and a later init cannot change it.
     */
    private val regionLazy = lazy {
        cachedRegion ?: Region2.Taiwan
    }

    private var cachedRegion: Region2? = null

    @JvmStatic
    fun init(context: Context) {

        if (cachedRegion == null) {
            // "taichung" is tested before "taipei"; for example, a package named "app.taipei.bus"
            // gives Taipei, and any package with neither word gives Taiwan.
            cachedRegion = context.applicationInfo.packageName.lowercase().let {
                if (it.contains("taichung")) {
                    Region2.Taichung
                } else if (it.contains("taipei")) {
                    Region2.Taipei
                } else {
                    Region2.Taiwan
                }
            }
        }

        SettingsHelper(context).apply {
            this@AppEnvironment.locale = locale2
            tablet = DeviceTypeUtils.isTablet(context)
        }

        // The integer is read through the context's resources, so resource qualifiers can give a
        // different value per device configuration.
        maxColumns = context.resources.getInteger(RawIds.max_columns)
    }

    fun isDebug(): Boolean {
        return debugBuild
    }

    fun setLoggingEnabled(enabled: Boolean) {
        isLoggingEnabled = enabled
    }

    @JvmStatic
    fun isChinese(): Boolean {
        return locale == SettingsHelper.AppLocale.Chinese
    }

    @JvmStatic
    fun isTaiwan(): Boolean {
        return region == Region2.Taiwan
    }

    @JvmStatic
    fun isTablet(): Boolean {
        return tablet
    }
}
