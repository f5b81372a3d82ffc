package privacy

/**
 * Read-only view of a consent record. Each getter yields null or false when its key is absent.
 */
class PrivacyChoice internal constructor(private val consentId: String?, private val consentRecordMap: Map<String, String>) {
    /** The record's "enabled" flag: true only for "true" in any case. */
    val enabled: Boolean
        get() = consentRecordMap["enabled"].equals("true", ignoreCase = true)

    val jurisdiction: String?
        get() = consentRecordMap["jurisdiction"]

    val params: Map<String, String>
        get() = consentRecordMap

    fun getIab(): String? {
        return if (consentRecordMap.containsKey("iab")) consentRecordMap["iab"] else null
    }

    fun getIabCcpa(): String? {
        return if (consentRecordMap.containsKey("iabCCPA")) consentRecordMap["iabCCPA"] else null
    }

    fun isGdprJurisdiction(): Boolean {
        return if (consentRecordMap.containsKey("isGDPRJurisdiction")) {
            // Case-insensitive. Any value other than "true" gives false.
            consentRecordMap["isGDPRJurisdiction"].equals("true", ignoreCase = true)
        } else {
            false
        }
    }

    fun isSellPersonalInformationOptedOut(): Boolean {
        return if (consentRecordMap.containsKey("sellPersonalInformation")) {
            consentRecordMap["sellPersonalInformation"].equals("optedOut", ignoreCase = true)
        } else {
            false
        }
    }

    val isCcpaJurisdiction: Boolean
        get() {
            return if (consentRecordMap.containsKey("jurisdictionType")) {
                val type = consentRecordMap["jurisdictionType"]
                // Both "CCPA" and "US" count, case-insensitively.
                type.equals("CCPA", ignoreCase = true) || type.equals("US", ignoreCase = true)
            } else {
                false
            }
        }

    val gpp: String?
        get() {
            return if (consentRecordMap.containsKey("gpp")) consentRecordMap["gpp"] else null
        }

    val gppSid: String?
        get() {
            return if (consentRecordMap.containsKey("gppSid")) consentRecordMap["gppSid"] else null
        }

    fun getState(): String? {
        return if (consentRecordMap.containsKey("state")) consentRecordMap["state"] else null
    }

    /**
     * Returns the same map instance this object holds.
     */
    fun getConsentRecordMap(): Map<String, String> {
        return consentRecordMap
    }

    companion object
}
