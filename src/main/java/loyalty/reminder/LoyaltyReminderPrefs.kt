/*
 * Loyalty reminder state as extensions on AppPreferences. The joined and need-tree-reminder flags
 * live in a separate private preference file, while display counts and check-in state are read
 * from AppPreferences properties.
 */
package loyalty.reminder

import android.content.Context
import app.estimation.AppPreferences
import context.ApplicationContextRegistry

/**
 * A getter, so the preference file is looked up from the registered application context on each
 * use.
 */
private val loyaltyPrefs
    get() = ApplicationContextRegistry.applicationContext
        .getSharedPreferences("pref_name_loyalty_plant_pref", Context.MODE_PRIVATE)

/**
 * False until setLoyaltyJoined has stored a value.
 */
internal fun AppPreferences.isLoyaltyJoined(): Boolean =
    loyaltyPrefs.getBoolean("pref_key_loyalty_plant_joined", false)

internal fun AppPreferences.setLoyaltyJoined(joined: Boolean) {
    // apply() saves in the background without waiting for the write.
    loyaltyPrefs.edit().putBoolean("pref_key_loyalty_plant_joined", joined).apply()
}

internal fun AppPreferences.getJoinDisplayCount(): Int = loyaltyJoinNotificationSentCount

internal fun AppPreferences.getCheckInDisplayCount(): Int = loyaltyCheckInNotificationSentCount

internal fun AppPreferences.setCheckInDisplayCount(count: Int) {
    loyaltyCheckInNotificationSentCount = count
}

internal fun AppPreferences.hasCheckedIn(): Boolean = hasUserDoCheckIn

fun AppPreferences.setNeedTreeReminder(need: Boolean) {
    loyaltyPrefs.edit().putBoolean("pref_key_loyalty_plant_need_tree_reminder", need).apply()
}
