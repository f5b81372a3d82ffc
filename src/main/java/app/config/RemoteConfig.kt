/*
 * Exposes remote configuration values as typed properties of one singleton, reading them from the
 * AppConfig that ConfigProvider returns for the application context. Plain flags and JSON values
 * go through three ReadOnlyProperty delegates that query AppConfig on every read, picking the
 * remote or local getter per key. Popups, news list ids, the train query offset, ad buckets and
 * disabled routes are built by lazy builders that fall back to null, bundled defaults or empty
 * lists when keys are missing or malformed. Feature switches are tested by membership in the
 * remote "features" string list, and the WebView helpers match URLs against regex lists inside the
 * "webviewSettings" object.
 */
package app.config

import ads.AdBucket
import android.content.Context
import app.nav.ScreenRoute
import app.resources2.R
import app.settings.AppEnvironment
import app.settings.BuildType as NotificationSettings
import app.timeoffset.TimeOffset
import app.timeoffset.parseOffset
import app.util3.mapJsonObjects
import app.util3.mapJsonStrings
import context.ApplicationContextRegistry
import news.NewsListId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import promo.popup.PopUp
import appconfig.AppConfig
import config.ConfigProvider
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Central registry of remote-configuration (RC) keys used in the app.
 */
object RemoteConfig {

    // ────────────────── top-level flags ──────────────────
    val forceUpgradeJsonObject: JSONObject? by JsonObjectProperty("force_upgrade", true)

    /**
     * Read through BooleanProperty with remote left false, so each access queries the local getter
     * with a default of false.
     */
    @JvmStatic
    val enableApiLog: Boolean by BooleanProperty("enableAPILog")

    @JvmStatic
    val enableNotificationAsReminder: Boolean by BooleanProperty("enableNotificationAsReminder")

    /**
     * Each feature getter re-reads and rebuilds the features list on every access and needs an
     * exact, case-sensitive string match, so an absent "features" array turns every such flag off.
     */
    val isReportMenuEnabled: Boolean
        get() = features.contains("enableReportMenu")

    @JvmStatic
    val isLoyaltyPlantReminderEnabled: Boolean
        get() = features.contains("loyaltyPlantReminder")

    @JvmStatic
    val isRedeemEntryEnabled: Boolean get() = features.contains("redeemEntry")
    /**
     * Entries are not type-checked, so a non-string element in the remote array simply never
     * equals any feature name.
     */
    private val features: List<String> by ListProperty<String>("features", remote = true)
    private val newEstimationJsonObject: JSONObject? by JsonObjectProperty("newEstimation", true)
    /**
     * Only buildTrainQueryTimeOffset reads this, and its result is lazy, so switching the feature
     * on later in the process does not change trainQueryTimeOffset.
     */
    private val isTrainQueryTimeOffsetEnabled get() = features.contains("trainQueryTimeOffset")

    // ───────────────── dashboard & misc groups ─────────────────
    @JvmStatic
    val dashboardPromotionJsonObject: List<JSONObject> by ListProperty<JSONObject>("dashboardWidgetPromotions", remote = true)
    val isOathPrivacyDoNotSellLinkEnabled: Boolean by BooleanProperty("oath_privacy_do_not_sell_link_enable", false)
    /**
     * Holds the URL regex arrays used by the WebView helpers; it is fetched again on every helper
     * call, so remote changes apply immediately.
     */
    private val webViewSettings: JSONObject? by JsonObjectProperty("webviewSettings", true)

    /**
     * Each lazy popup is built on first access and then kept for the life of the process, so a
     * later config refresh does not change it; a null result is kept the same way.
     */
    @JvmStatic
    val memberPlantPrompt: PopUp? by lazy { buildMemberPlantPrompt() }

    @JvmStatic
    val memberPlantPrompt2: PopUp? by lazy { buildMemberPlantPrompt2() }

    @JvmStatic
    val loginPrompt: PopUp? by lazy { buildLoginPrompt() }

    @JvmStatic
    val podcastPrompt: PopUp? by lazy { buildPodcastPrompt() }

    @JvmStatic
    val smartRating: PopUp? by lazy { buildSmartRating() }

    /**
     * Never null: a missing or unreadable remote object falls back to the bundled string
     * resources.
     */
    @JvmStatic
    val newsList: NewsListId by lazy { buildNewsList() }

    @JvmStatic
    val trainQueryTimeOffset: TimeOffset? by lazy { buildTrainQueryTimeOffset() }
    private val nativeAdBucketsDelegate by lazy { buildNativeAdBuckets() }
    private val bannerAdBucketsDelegate by lazy { buildBannerAdBuckets() }
    private val disableComposePagesDelegate by lazy { buildDisableComposePages() }

    /**
     * Release builds get 72 hours and every other build type gets 20 minutes; the pair is rebuilt
     * on each read from the current build type.
     */
    @JvmStatic
    val cacheExpiry: Pair<Long, TimeUnit>
        get() = when (AppEnvironment.buildType) {
            NotificationSettings.Release -> (72L to TimeUnit.HOURS)
            else -> (20L to TimeUnit.MINUTES)
        }
    val isDashboardBannerAdsEnabled: Boolean get() = features.contains("dashboardBannerAds")
    val isEmbraceEnabled: Boolean get() = features.contains("enableEmbrace")
    val isRefreshBannerAdsEnabled: Boolean get() = features.contains("refreshBannerAds")
    val isReportHistogramEnabled: Boolean get() = features.contains("enableReportHistogram")

    /**
     * Resolved on every use rather than stored, so each delegate read goes through
     * ConfigProvider.getInstance with the current application context.
     */
    private val appConfig: AppConfig
        get() = ConfigProvider.getInstance(context).appConfig

    private val context: Context
        get() = ApplicationContextRegistry.applicationContext

    // ───────────────────────── WebView helpers ─────────────────────────
    fun isLoginExceptionPage(url: String): Boolean {
        // Blank URLs return false before any pattern is compiled; the other three helpers follow
        // the same shape with a different array key.
        if (url.isBlank()) return false
        return matchesUrlPattern(url, webViewSettings?.optJSONArray("loginExceptionPage"))
    }

    fun isLoginPage(url: String): Boolean {
        if (url.isBlank()) return false
        return matchesUrlPattern(url, webViewSettings?.optJSONArray("loginPage"))
    }

    fun isAllowlisted(url: String): Boolean {
        if (url.isBlank()) return false
        return matchesUrlPattern(url, webViewSettings?.optJSONArray("allowlist"))
    }

    fun isLoginRequired(url: String): Boolean {
        if (url.isBlank()) return false
        return matchesUrlPattern(url, webViewSettings?.optJSONArray("loginRequiredList"))
    }

    /**
     * Each entry is compiled as a Regex and only needs to match part of the URL, so the pattern
     * "/login" matches "/account/login?next=a". Patterns are tried in order and stop at the first
     * hit, so an invalid pattern makes the result false only when no earlier pattern matched. A
     * missing array gives a count of zero and therefore false.
     */
    private fun matchesUrlPattern(url: String, patterns: JSONArray?): Boolean =
        try {
            val count = patterns?.length() ?: 0
            (0 until count).any { Regex(patterns?.getString(it).orEmpty()).containsMatchIn(url) }
        } catch (e: Exception) {
            false
        }

    // ───────────── popup & list builders ─────────────
    private fun buildMemberPlantPrompt(): PopUp? =
        buildAppPrompt(
            promptName = "memberPlantPrompt",
            titleDefault = context.getString(R.string.member_plant_prompt_title),
            subTitleDefault = context.getString(R.string.member_plant_prompt_subtitle),
            primaryActionTitle = context.getString(R.string.member_plant_prompt_primary_action_title),
            secondaryActionTitle = context.getString(R.string.member_plant_prompt_secondary_action_title),
            imageRes = null
        )

    /**
     * Reads its own "memberPlantPrompt2" entry but reuses the member plant strings as fallback
     * text.
     */
    private fun buildMemberPlantPrompt2(): PopUp? =
        buildAppPrompt(
            promptName = "memberPlantPrompt2",
            titleDefault = context.getString(R.string.member_plant_prompt_title),
            subTitleDefault = context.getString(R.string.member_plant_prompt_subtitle),
            primaryActionTitle = context.getString(R.string.member_plant_prompt_primary_action_title),
            secondaryActionTitle = context.getString(R.string.member_plant_prompt_secondary_action_title),
            imageRes = null
        )

    private fun buildLoginPrompt(): PopUp? =
        buildAppPrompt(
            promptName = "loginPrompt",
            titleDefault = context.getString(R.string.account_login_prompt_title),
            subTitleDefault = context.getString(R.string.account_login_prompt_subtitle),
            primaryActionTitle = context.getString(R.string.account_login_prompt_primary_action_title),
            secondaryActionTitle = context.getString(R.string.account_login_prompt_secondary_action_title),
            imageRes = R.drawable.member_new_hero
        )

    /**
     * The bundled ids are read before the try so the catch can fall back to them; a missing object
     * or a missing key each yields the matching default.
     */
    private fun buildNewsList(): NewsListId {
        val defaultBreaking = context.getString(R.string.news_list_id_breaking_news)
        val defaultTop = context.getString(R.string.news_list_id_top_news)
        return try {
            val json = appConfig.getRemoteJsonObject("newsListId")
            NewsListId(
                breakingNewsListId = json?.optString("breakingNews", defaultBreaking) ?: defaultBreaking,
                topNewsListId = json?.optString("topNews", defaultTop) ?: defaultTop
            )
        } catch (e: Exception) {
            NewsListId(defaultBreaking, defaultTop)
        }
    }

    /**
     * Shared by the popup builders: the remote "appPrompt" object must exist and hold an object
     * under promptName, otherwise the result is null and the default texts are never used.
     */
    private fun buildAppPrompt(
        promptName: String,
        titleDefault: String,
        subTitleDefault: String,
        primaryActionTitle: String,
        secondaryActionTitle: String,
        imageRes: Int?
    ): PopUp? {
        val json = appConfig.getRemoteJsonObject("appPrompt") ?: return null
        val config = try {
            // getJSONObject throws when the key is absent or its value is not an object; that case
            // becomes null here.
            json.getJSONObject(promptName)
        } catch (ignored: Exception) {
            null
        }
        return config?.let {
            PopUp.fromJson(
                it,
                promptName,
                titleDefault,
                subTitleDefault,
                primaryActionTitle,
                secondaryActionTitle,
                imageRes
            )
        }
    }

    private fun buildPodcastPrompt(): PopUp? =
        buildAppPrompt(
            promptName = "podcastPrompt",
            titleDefault = context.getString(R.string.podcast_prompt_title),
            subTitleDefault = context.getString(R.string.podcast_prompt_primary_action_title),
            primaryActionTitle = context.getString(R.string.podcast_prompt_secondary_action_title),
            secondaryActionTitle = context.getString(R.string.podcast_prompt_message),
            imageRes = R.drawable.ic_podcast
        )

    private fun buildSmartRating(): PopUp? =
        buildAppPrompt(
            promptName = "smartRating",
            titleDefault = context.getString(R.string.smart_rating_title),
            subTitleDefault = context.getString(R.string.smart_rating_prompt_message),
            primaryActionTitle = context.getString(R.string.smart_rating_prompt_positive_response),
            secondaryActionTitle = context.getString(R.string.smart_rating_prompt_negative_response),
            imageRes = R.drawable.ic_smartrating
        )

    /**
     * Needs the feature flag plus both departure and arrival objects; a missing key throws and is
     * caught, and a null from either parseOffset also gives null, so the offset is never partial.
     */
    private fun buildTrainQueryTimeOffset(): TimeOffset? {
        if (!isTrainQueryTimeOffsetEnabled) return null
        return try {
            val json = appConfig.getRemoteJsonObject("trainQueryTimeOffset") ?: return null
            val departure = json.getJSONObject("departure").parseOffset() ?: return null
            val arrival = json.getJSONObject("arrival").parseOffset() ?: return null
            TimeOffset(departure, arrival)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The buckets arrive as a JSON-encoded string, not an array value, so the text is parsed here;
     * a missing string or malformed JSON gives an empty list.
     */
    private fun buildNativeAdBuckets(): List<AdBucket> =
        appConfig.getString("nativeAdBuckets")
            ?.let { encoded ->
                try {
                    JSONArray(encoded).mapJsonObjects { AdBucket.fromJson(it) }
                } catch (e: JSONException) {
                    emptyList()
                }
            }
            ?: emptyList()

    /**
     * Same parsing as the native buckets, under the "bannerAdBuckets" key.
     */
    private fun buildBannerAdBuckets(): List<AdBucket> =
        appConfig.getString("bannerAdBuckets")
            ?.let { encoded ->
                try {
                    JSONArray(encoded).mapJsonObjects { AdBucket.fromJson(it) }
                } catch (e: JSONException) {
                    emptyList()
                }
            }
            ?: emptyList()

    /**
     * A failure while mapping any single entry discards the whole list rather than keeping the
     * routes parsed so far.
     */
    private fun buildDisableComposePages(): List<ScreenRoute> {
        val array = appConfig.getRemoteJsonArray("disableComposePages") ?: return emptyList()
        return try {
            array.mapJsonStrings { route -> ScreenRoute.fromRoute(route) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ───────────── property delegates ─────────────
    private class BooleanProperty(
        private val key: String,
        private val default: Boolean = false,
        private val remote: Boolean = false
    ) : ReadOnlyProperty<RemoteConfig, Boolean> {
        /**
         * Every BooleanProperty in this object leaves remote false, so the local getter is
         * queried; the value is never cached.
         */
        override fun getValue(thisRef: RemoteConfig, property: KProperty<*>): Boolean =
            if (remote) thisRef.appConfig.getRemoteBoolean(key, default) else thisRef.appConfig.getBoolean(key, default)
    }

    private class JsonObjectProperty(
        private val key: String,
        private val remote: Boolean = false
    ) : ReadOnlyProperty<RemoteConfig, JSONObject?> {
        /**
         * Every use in this object passes remote as true; the object is fetched anew on each
         * access.
         */
        override fun getValue(thisRef: RemoteConfig, property: KProperty<*>): JSONObject? =
            if (remote) thisRef.appConfig.getRemoteJsonObject(key) else thisRef.appConfig.getJsonObject(key)
    }

    private class ListProperty<T>(
        private val key: String,
        private val default: List<T> = emptyList(),
        private val remote: Boolean = false
    ) : ReadOnlyProperty<RemoteConfig, List<T>> {
        /**
         * Builds a fresh list on each read; when the array is missing, the supplied default, empty
         * unless given, is returned as is.
         */
        override fun getValue(thisRef: RemoteConfig, property: KProperty<*>): List<T> {
            val array = if (remote) {
                thisRef.appConfig.getRemoteJsonArray(key)
            } else {
                thisRef.appConfig.getJsonArray(key)
            }
            if (array == null) return default
            // Null entries are skipped
            val list = ArrayList<T>()
            for (i in 0 until array.length()) {
                // T is erased at run time, so this cast does not check the element type, hence the
                // suppressed warning; only entries for which opt returns null are dropped.
                @Suppress("UNCHECKED_CAST")
                val item = array.opt(i) as? T
                if (item != null) list.add(item)
            }
            return list
        }
    }
}
