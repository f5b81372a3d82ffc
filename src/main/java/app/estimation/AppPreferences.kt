/*
 * Stores app settings in SharedPreferences behind Kotlin properties and helper functions on a
 * single object. Most properties use delegates from app.bus.contract, each given a provider
 * lambda, a key and a default. The remaining properties and functions read and write through
 * getPrefsByName directly. Values are spread over the default preferences file and the named files
 * "permission_requesting", "favorite", "pref_name_loyalty_plant_pref" and "pref_name_app_prompt".
 * The nested PromotionPrefs builds keys per page and promotion in the app-prompt file, and all
 * access needs ApplicationContextRegistry to already hold the application context.
 */
package app.estimation

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.bus.contract.PrefsBooleanDelegate
import app.bus.contract.PrefsIntDelegate
import app.bus.contract.PrefsLongDelegate
import app.bus.contract.PrefsStringDelegate
import app.bus.contract.PrefsStringSetDelegate
import context.ApplicationContextRegistry

/**
 * Silences lint's static-field-leak check for this object, which caches defaultPref after its
 * first use.
 */
@SuppressLint("StaticFieldLeak")
object AppPreferences {
    /**
     * Returns the object itself, so reads through instance and through AppPreferences hit the same
     * properties and files.
     */
    val instance: AppPreferences get() = this

    /**
     * Resolved once on first access and then cached by lazy, so ApplicationContextRegistry must
     * already hold the application context at that moment; every delegate that passes {
     * defaultPref } ends up here.
     */
    private val defaultPref: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(ApplicationContextRegistry.applicationContext)
    }

    /**
     * The provider is a lambda, so building the delegate here does not itself evaluate
     * defaultPref.
     */
    var placeSearchHistory: String by PrefsStringDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_place_search_history",
        defaultValue = ""
    )

    var routeSearchHistory: String by PrefsStringDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_route_search_history",
        defaultValue = ""
    )

    private var favoriteCountFired: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_favorite_count_fired",
        defaultValue = false
    )

    /**
     * 名称为空白时返回默认的 SharedPreferences
     */
    private fun getPrefsByName(name: String): SharedPreferences {
        // A blank name such as "" or "  " selects the default file; any other name opens a private
        // named file on each call, so providers built on this resolve the file every time they
        // run.
        return if (name.isBlank()) defaultPref else ApplicationContextRegistry.applicationContext.getSharedPreferences(
            name,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Gives true for any key not yet written, e.g. the first call for "camera" gives true and
     * every call after resetPermissionRequest("camera") gives false; the file is shared with the
     * two never-check flags below, so keys must not reuse their names.
     */
    fun isPermissionRequesting(key: String): Boolean {
        return getPrefsByName("permission_requesting").getBoolean(key, true)
    }

    fun resetPermissionRequest(key: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isPermissionRequesting in the same process already sees false.
        getPrefsByName("permission_requesting").edit().putBoolean(key, false).apply()
    }

    /**
     * Kept in the "favorite" file under AIRPORT_BUS_TAB_INDEX rather than in the default file;
     * reads give -1 until a value has been set.
     */
    var melmeNiaTabIndex: Int
        get() = getPrefsByName("favorite").getInt("AIRPORT_BUS_TAB_INDEX", -1)
        set(index) {
            getPrefsByName("favorite").edit().putInt("AIRPORT_BUS_TAB_INDEX", index).apply()
        }

    var garlaDexThanksPopUpShowed: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_route_report_thank_showed",
        defaultValue = false
    )

    var garlaDexFeatureCueShowed: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_route_report_feature_cue_showed",
        defaultValue = false
    )

    private var dashboardLoginPromptMills: Long by PrefsLongDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_dashboard_prompt_login_show_millis",
        defaultValue = 0L
    )

    var issueReportedShown: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_issue_reported_shown",
        defaultValue = false
    )

    var haveSeenFavoriteWidgetPrompt: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_have_user_seen_favorite_widget_prompt",
        defaultValue = false
    )

    var haveSeenFavoriteWidgetPromptAfterEditFavorite: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_have_user_seen_favorite_widget_prompt_after_edit_favorite",
        defaultValue = false
    )

    var haveSeenLoyaltyPlantIntro: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_have_user_seen_loyalty_plant_intro",
        defaultValue = false
    )

    /**
     * 是否已经看过 LoyaltyPlant 的提示
     */
    private var haveSeenLoyaltyPlantPrompt: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_have_user_seen_loyalty_plant_prompt",
        defaultValue = false
    )

    private var estimationLoginPromptMills: Long by PrefsLongDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_prompt_login_show_millis",
        defaultValue = 0L
    )

    private var trackerLoginPromptMills: Long by PrefsLongDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_tracker_prompt_login_show_millis",
        defaultValue = 0L
    )

    private var routeSearchLoginPromptMills: Long by PrefsLongDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_route_search_prompt_login_show_millis",
        defaultValue = 0L
    )

    var latestCompletedTreeId: String by PrefsStringDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_latest_completed_tree_id",
        defaultValue = "",
    )

    /**
     * Read and written directly rather than through a delegate so it lives in the
     * "permission_requesting" file; false until set.
     */
    var isNeverCheckFineLocationPermissionAgain: Boolean
        get() = getPrefsByName("permission_requesting").getBoolean(
            "PREF_KEY_NEVER_CHECK_FINE_LOCATION_PERMISSION_AGAIN", false
        )
        set(v) {
            getPrefsByName("permission_requesting").edit().putBoolean(
                "PREF_KEY_NEVER_CHECK_FINE_LOCATION_PERMISSION_AGAIN", v
            ).apply()
        }

    /**
     * Same file as the fine-location flag but a different key, so the two flags are independent
     * and both start as false.
     */
    var isNeverCheckNotificationPermissionAgain: Boolean
        get() = this.getPrefsByName("permission_requesting").getBoolean(
            "pref_key_never_check_notification_permission_again", false
        )
        set(v) {
            getPrefsByName("permission_requesting").edit().putBoolean(
                "pref_key_never_check_notification_permission_again", v
            ).apply()
        }

    var plantTreeFeatureCueShowed: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_plant_tree_feature_cue_showed",
        defaultValue = false
    )

    var plantTreeCheckIllustratedBookFeatureCueShowed: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_plant_tree_collection_feature_cue_showed",
        defaultValue = false
    )

    /**
     * Typed as a read-only Set<String>, so callers change the stored value by assigning a whole
     * new set.
     */
    var plantTreeCollectionTreeSet: Set<String> by PrefsStringSetDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_plant_tree_collection_tree_set",
        defaultValue = HashSet()
    )

    var plantTreeAllDone: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_plant_tree_all_trees_done",
        defaultValue = false
    )

    /**
     * 是否已检查 v2 的功能教学
     */
    private var routeV2TutorialChecked: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_route_v2_check_tutorial",
        defaultValue = false
    )

    /**
     * 已显示过Metro Switch的功能Tip
     */
    var metroSwitchFeatureCueShowed: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_metro_switch_feature_cue_showed",
        defaultValue = false
    )

    var hasLogUserAppPreference: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_user_app_preference_log",
        defaultValue = false
    )

    var preferenceMigrated: Int by PrefsIntDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_preference_migrated",
        defaultValue = 0
    )

    /**
     * This flag and the two counters below use a provider calling getPrefsByName, which places
     * them in the separate loyalty file instead of the default one; the counters start at 0.
     */
    var hasUserDoCheckIn: Boolean by PrefsBooleanDelegate(
        prefsProvider = { getPrefsByName("pref_name_loyalty_plant_pref") },
        key = "pref_key_loyalty_plant_do_checkin",
        defaultValue = false
    )

    var loyaltyCheckInNotificationSentCount: Int by PrefsIntDelegate(
        prefsProvider = { getPrefsByName("pref_name_loyalty_plant_pref") },
        key = "pref_key_loyalty_plant_checkin_notification_sent_count",
        defaultValue = 0
    )

    var loyaltyJoinNotificationSentCount: Int by PrefsIntDelegate(
        prefsProvider = { getPrefsByName("pref_name_loyalty_plant_pref") },
        key = "pref_key_loyalty_plant_join_notification_sent_count",
        defaultValue = 0
    )

    /**
     * 用户选择的区域(缓存)
     */
    var userRegion: String by PrefsStringDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_user_region",
        defaultValue = ""
    )

    /**
     * 用户设置区域的时间
     */
    var userRegionSaveMillis: Long by PrefsLongDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_user_region_save_millis",
        defaultValue = 0L
    )

    /**
     * 启用 , 禁用 embrace
     */
    var enableEmbrace: Boolean by PrefsBooleanDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_embrace_enable",
        defaultValue = false
    )

    /**
     * 存储用户搜索过的 train search history
     */
    var trainSearchHistory: String by PrefsStringDelegate(
        prefsProvider = { defaultPref },
        key = "pref_key_train_search",
        defaultValue = ""
    )

    /**
     * Keeps prompt bookkeeping per promotion and page in the "pref_name_app_prompt" file; each key
     * is pageName, an underscore, promotionName and a suffix, e.g. page "home" and promotion
     * "sale" give "home_sale_exit_count".
     */
    object PromotionPrefs {

        private fun lastCheckResetKey(promotionName: String, pageName: String) =
            "${pageName}_${promotionName}_last_check_reset_key"

        private fun resetKey(promotionName: String, pageName: String) =
            "${pageName}_${promotionName}_reset_key"

        private fun exitCountKey(promotionName: String, pageName: String) =
            "${pageName}_${promotionName}_exit_count"

        private fun lastSeenKey(promotionName: String, pageName: String) =
            "${pageName}_${promotionName}_last_seen"

        // Uses a non-blank name, so getPrefsByName never falls back to the default file here.
        private fun getAppPromptPrefs() = AppPreferences.getPrefsByName(
            "pref_name_app_prompt"
        )

        // 0 when no count has been stored for this pair.
        fun getExitCount(promotionName: String, pageName: String): Int {
            return getAppPromptPrefs().getInt(
                exitCountKey(promotionName, pageName), 0
            )
        }

        // null when nothing has been stored; this entry and the one read by getResetKey are
        // separate keys.
        fun getLastCheckResetKey(promotionName: String, pageName: String): String? {
            return getAppPromptPrefs().getString(
                lastCheckResetKey(promotionName, pageName), null
            )
        }

        // contains() separates a missing entry from one stored as 0: never-set gives null, while
        // after setLastSeen(promo, page, 0) it gives 0.
        fun getLastSeen(promotionName: String, pageName: String): Long? {
            val k = lastSeenKey(promotionName, pageName)
            return if (getAppPromptPrefs().contains(k)) {
                getAppPromptPrefs().getLong(k, 0)
            } else {
                null
            }
        }

        // null until setResetKey has stored a value for the pair.
        fun getResetKey(promotionName: String, pageName: String): String? {
            return getAppPromptPrefs().getString(
                resetKey(promotionName, pageName), null
            )
        }

        // Like the other setters here, apply() makes the value visible to the matching getter at
        // once and persists it asynchronously.
        fun setExitCount(promotionName: String, pageName: String, exitCount: Int) {
            getAppPromptPrefs().edit().putInt(
                exitCountKey(promotionName, pageName), exitCount
            ).apply()
        }

        fun setLastCheckResetKey(promotionName: String, pageName: String, newKey: String) {
            getAppPromptPrefs().edit().putString(
                lastCheckResetKey(promotionName, pageName), newKey
            ).apply()
        }

        // Once written, getLastSeen returns this value instead of null.
        fun setLastSeen(promotionName: String, pageName: String, lastSeen: Long) {
            val k = lastSeenKey(promotionName, pageName)
            getAppPromptPrefs().edit().putLong(k, lastSeen).apply()
        }

        fun setResetKey(promotionName: String, pageName: String, newResetKey: String) {
            getAppPromptPrefs().edit().putString(
                resetKey(promotionName, pageName), newResetKey
            ).apply()
        }

    }
}
