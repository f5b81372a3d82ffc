/*
 * Turns the accessibility services enabled on the device into a map of analytics parameters.
 * collectEnabledFeatures asks the system AccessibilityManager whether any enabled service has a
 * given capability bit, feedback type or flag, using the three has* checks. For each match it
 * stores the key built by capabilityKey, feedbackTypeKey or flagKey with the value "1". The key
 * builders shorten the platform's constant names into keys that start with "AC". When no check
 * matches, the result is null rather than an empty parameter set.
 */
package analytics

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityManager
import java.util.HashMap

class AccessibilityCapabilities(context: Context) {
    /**
     * Null when the service cannot be cast to AccessibilityManager, in which case every check
     * below reports false.
     */
    private val accessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

    /**
     * Replaces every occurrence of prefix with "AC" and cuts the result to 32 characters, so
     * "CAPABILITY_CAN_X" becomes "AC_X". Null or blank input gives an empty string.
     */
    private fun normalizeName(value: String?, prefix: String): String {
        if (value.isNullOrBlank()) return ""
        val normalized = value.replace(prefix, "AC")
        return if (normalized.length > 32) normalized.substring(0, 32) else normalized
    }

    fun capabilityName(capability: Int): String = AccessibilityServiceInfo.capabilityToString(capability)

    fun feedbackTypeName(feedbackType: Int): String = AccessibilityServiceInfo.feedbackTypeToString(feedbackType)

    fun flagName(flag: Int): String? = AccessibilityServiceInfo.flagToString(flag)

    fun capabilityKey(capability: Int): String =
        normalizeName(capabilityName(capability), "CAPABILITY_CAN")

    /**
     * Drops the first and last character of the platform name and puts "AC_" in front, without
     * removing any prefix, so a 10-character name yields "AC_" plus its 8 inner characters. Names
     * shorter than 2 characters give an empty string, and the result is cut to 32 characters.
     */
    fun feedbackTypeKey(feedbackType: Int): String {
        val rawName = feedbackTypeName(feedbackType)
        if (rawName.isNullOrBlank() || rawName.length < 2) return ""
        val combinedName = "AC_${rawName.substring(1, rawName.length - 1)}"
        return if (combinedName.length > 32) combinedName.substring(0, 32) else combinedName
    }

    /**
     * flagName may return null, which normalizeName turns into an empty key.
     */
    fun flagKey(flag: Int): String = normalizeName(flagName(flag), "FLAG")

    /**
     * Passes feedbackType to the manager as a mask, so true means at least one enabled service
     * matches it.
     */
    fun hasEnabledServices(feedbackType: Int): Boolean {
        val enabledServices =
            accessibilityManager?.getEnabledAccessibilityServiceList(feedbackType) ?: return false
        return enabledServices.isNotEmpty()
    }

    /**
     * Queries every enabled service regardless of feedback type and tests whether any of them has
     * the capability bit set. With a bit of 4, a service whose capabilities are 5 matches and one
     * whose capabilities are 2 does not.
     */
    private fun hasEnabledCapability(capability: Int): Boolean =
        accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { (it.capabilities and capability) != 0 } ?: false

    /**
     * Runs the same test as hasEnabledCapability, but against each service's flags.
     */
    private fun hasEnabledFlag(flag: Int): Boolean =
        accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { (it.flags and flag) != 0 } ?: false

    /**
     * Every key maps to "1". Because keys are map entries, checks that produce the same key,
     * including an empty one, leave a single entry.
     */
    fun collectEnabledFeatures(): EventParams? {
        val enabledCapabilityParams = HashMap<String, String>()
        val sdkVersion = Build.VERSION.SDK_INT

        if (hasEnabledCapability(AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES)) {
            enabledCapabilityParams[capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES)] = "1"
        }
        if (hasEnabledCapability(AccessibilityServiceInfo.CAPABILITY_CAN_CONTROL_MAGNIFICATION)) {
            enabledCapabilityParams[capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_CONTROL_MAGNIFICATION)] = "1"
        }
        if (hasEnabledCapability(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS)) {
            enabledCapabilityParams[capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS)] = "1"
        }
        if (hasEnabledCapability(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION)) {
            enabledCapabilityParams[capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION)] = "1"
        }
        if (hasEnabledCapability(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT)) {
            enabledCapabilityParams[capabilityKey(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT)] = "1"
        }

        if (hasEnabledServices(AccessibilityServiceInfo.FEEDBACK_AUDIBLE)) {
            enabledCapabilityParams[feedbackTypeKey(AccessibilityServiceInfo.FEEDBACK_AUDIBLE)] = "1"
        }
        if (hasEnabledServices(AccessibilityServiceInfo.FEEDBACK_BRAILLE)) {
            enabledCapabilityParams[feedbackTypeKey(AccessibilityServiceInfo.FEEDBACK_BRAILLE)] = "1"
        }
        if (hasEnabledServices(AccessibilityServiceInfo.FEEDBACK_GENERIC)) {
            enabledCapabilityParams[feedbackTypeKey(AccessibilityServiceInfo.FEEDBACK_GENERIC)] = "1"
        }
        if (hasEnabledServices(AccessibilityServiceInfo.FEEDBACK_HAPTIC)) {
            enabledCapabilityParams[feedbackTypeKey(AccessibilityServiceInfo.FEEDBACK_HAPTIC)] = "1"
        }
        if (hasEnabledServices(AccessibilityServiceInfo.FEEDBACK_SPOKEN)) {
            enabledCapabilityParams[feedbackTypeKey(AccessibilityServiceInfo.FEEDBACK_SPOKEN)] = "1"
        }
        if (hasEnabledServices(AccessibilityServiceInfo.FEEDBACK_VISUAL)) {
            enabledCapabilityParams[feedbackTypeKey(AccessibilityServiceInfo.FEEDBACK_VISUAL)] = "1"
        }

        // FLAG_ENABLE_ACCESSIBILITY_VOLUME and FLAG_REQUEST_ACCESSIBILITY_BUTTON are tested only
        // on Android O (API 26) and above, while the other checks run on every version.
        if (sdkVersion >= Build.VERSION_CODES.O &&
            hasEnabledFlag(AccessibilityServiceInfo.FLAG_ENABLE_ACCESSIBILITY_VOLUME)
        ) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_ENABLE_ACCESSIBILITY_VOLUME)] = "1"
        }
        if (hasEnabledFlag(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS)) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS)] = "1"
        }
        if (hasEnabledFlag(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS)) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS)] = "1"
        }
        if (sdkVersion >= Build.VERSION_CODES.O &&
            hasEnabledFlag(AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON)
        ) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON)] = "1"
        }
        if (hasEnabledFlag(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS)) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS)] = "1"
        }
        if (hasEnabledFlag(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE)) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE)] = "1"
        }
        if (hasEnabledFlag(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS)) {
            enabledCapabilityParams[flagKey(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS)] = "1"
        }

        // Returns null instead of an event with no parameters.
        return if (enabledCapabilityParams.size == 0) {
            null
        } else {
            InteractionEventBuilder.create().withCustomParams(enabledCapabilityParams)
        }
    }
}
