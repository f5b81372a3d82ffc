/*
 * Persists privacy state in SharedPreferences. Per-user consent records, privacy links, guc
 * cookies and trap URIs go in a private privacy file, with keys prefixed by the account guid or
 * "device". IAB consent strings and flags go in the app's default preferences. applyConsentRecord
 * copies a PrivacyChoice into those IAB keys: each setter skips the write when the stored value
 * already matches and removes the key when the new value is empty. needsConsentRefresh uses the
 * stored cookie and the expiry and recheck timestamps written by saveConsentRecord to decide
 * whether consent must be fetched again. Many setters and some readers are @Synchronized on the
 * object, while the generic get/set helpers are not.
 */
package privacy

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import androidx.preference.PreferenceManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object PrivacyStore {
    /**
     * Upper bound used by setGucCookieRecheckTimestamp; ten days is 864,000,000 ms.
     */
    @JvmField
    val MAX_RECHECK_MILLIS = TimeUnit.DAYS.toMillis(10L)

    /**
     * Expressed in seconds, unlike the millisecond timestamps elsewhere in this object; 24 hours
     * is 86,400 s, which getExpiryTimestamp adds to the current time.
     */
    @JvmField
    val DEFAULT_EXPIRY_SECONDS = TimeUnit.HOURS.toSeconds(24L)

    /**
     * Writes the CMP info first, then each consent string and the GDPR flag from the record; empty
     * strings in the record remove the matching key rather than storing blanks.
     */
    fun applyConsentRecord(context: Context, consentRecord: PrivacyChoice) {
        setCmpSdkInfo(context)
        setUsPrivacyString(context, consentRecord.getIabCcpa())
        setTcString(context, consentRecord.getIab())
        setGppString(context, consentRecord.gpp)
        setGppSid(context, consentRecord.gppSid)
        setGdprApplies(context, consentRecord.isGdprJurisdiction())
    }

    @Synchronized
    fun setCmpSdkInfo(context: Context) {
        // Reads with -1 as default so a missing key never equals the value to write, which forces
        // the first write.
        if (getPackageInt(context, "IABTCF_CmpSdkID", -1) != 14) {
            setPackageInt(context, "IABTCF_CmpSdkID", 14)
        }
        if (getPackageInt(context, "IABTCF_CmpSdkVersion", -1) != 2) {
            setPackageInt(context, "IABTCF_CmpSdkVersion", 2)
        }
    }

    @JvmStatic
    @Synchronized
    fun setGdprApplies(context: Context, gdprApplies: Boolean) {
        // Stores the boolean as 1 or 0; for example a first call with true writes 1, and a
        // repeated call with true writes nothing because the stored 1 already matches.
        if (getPackageInt(context, "IABTCF_gdprApplies", -1) != if (gdprApplies) 1 else 0) {
            setPackageInt(context, "IABTCF_gdprApplies", if (gdprApplies) 1 else 0)
        }
    }

    @JvmStatic
    @Synchronized
    fun setTcString(context: Context, tcString: String?) {
        // Null or empty clears the TC string; otherwise it is rewritten only if different,
        // comparing against "" when the key is absent.
        if (tcString == null || tcString.isEmpty()) {
            removeDefaultString(context, "IABTCF_TCString")
        } else if (getDefaultString(context, "IABTCF_TCString", "") != tcString) {
            setDefaultString(context, "IABTCF_TCString", tcString)
        }
    }

    @JvmStatic
    @Synchronized
    fun setUsPrivacyString(context: Context, usPrivacyString: String?) {
        // The US privacy string is kept in two stores, the package-named preferences file and the
        // default preferences; an empty value removes it from both before returning.
        if (usPrivacyString == null || usPrivacyString.isEmpty()) {
            removePackageString(context, "IABUSPrivacy_String")
            removeDefaultString(context, "IABUSPrivacy_String")
            return
        }

        // Each store is compared and written separately, so a value missing from only one store is
        // restored there alone.
        setPackageUsPrivacyString(context, usPrivacyString)
        setDefaultUsPrivacyString(context, usPrivacyString)
    }

    @JvmStatic
    @Synchronized
    fun setGppString(context: Context, gppString: String?) {
        // Same rule as the TC string: null or empty removes the key, otherwise it is written only
        // on change.
        if (gppString == null || gppString.isEmpty()) {
            removeDefaultString(context, "IABGPP_HDR_GppString")
        } else if (getDefaultString(context, "IABGPP_HDR_GppString", "") != gppString) {
            setDefaultString(context, "IABGPP_HDR_GppString", gppString)
        }
    }

    @JvmStatic
    @Synchronized
    fun setGppSid(context: Context, gppSid: String?) {
        // Same remove-or-write-on-change rule, applied to the GPP section id string.
        if (gppSid == null || gppSid.isEmpty()) {
            removeDefaultString(context, "IABGPP_GppSID")
        } else if (getDefaultString(context, "IABGPP_GppSID", "") != gppSid) {
            setDefaultString(context, "IABGPP_GppSID", gppSid)
        }
    }

    @JvmStatic
    fun needsConsentRefresh(
        context: Context,
        account: Account?,
        checkConsentChanged: Boolean = false,
    ): Boolean {
        // Evaluated before the cookie check, so hasConsentChanged runs whenever
        // checkConsentChanged is true, even if the result is then discarded.
        val consentChanged = checkConsentChanged && hasConsentChanged(context, account)
        // Refresh is needed only when a guc cookie is stored, and then only if the record has
        // expired, the recheck time (0 when never saved) has passed, or the locale changed.
        // Example: cookie present, expiry in the future, no recheck saved → true because the
        // current time is ≥ 0.
        return !TextUtils.isEmpty(getGucCookie(context, account)) &&
            (isConsentRecordExpired(context, account) ||
                System.currentTimeMillis() >= getConsentRecordRecheckTimestamp(context, account) ||
                consentChanged)
    }

    @JvmStatic
    fun hasConsentChanged(context: Context, account: Account?): Boolean {
        // With no saved links the safe call yields null, which differs from the current locale
        // unless DeviceIdentifiers.getLocale() also returns null, so a missing config counts as
        // changed.
        val savedPrivacyLinks = getPrivacyLinks(context, account)
        return savedPrivacyLinks?.locale != DeviceIdentifiers.getLocale()
    }

    private fun hasConsentRecordChanged(
        context: Context,
        account: Account?,
        consentRecord: JSONObject,
    ): Boolean {
        return try {
            val recordString = getString(
                context = context,
                key = buildKey(getGuid(account), "consent_record"),
                defaultValue = "",
            )
            // A missing or empty stored record makes the JSONObject constructor throw; the catch
            // treats that as changed, so the first save writes the record.
            val record = JSONObject(recordString ?: "")
            !PrivacyUtils.jsonEquals(record, consentRecord)
        } catch (e: Exception) {
            true
        }
    }

    @JvmStatic
    fun isConsentRecordExpired(context: Context, account: Account?): Boolean {
        // A missing expiry reads as 0, so a user with no saved record is always expired; each
        // expired check also logs an event.
        val consentRecordExpiryTimestamp =
            getLong(context, buildKey(getGuid(account), "consentRecordExpiryTimestamp"), 0L)
        if (System.currentTimeMillis() >= consentRecordExpiryTimestamp) {
            PrivacyLogger.newEventBuilder().putGuid(getGuid(account))
                .send(context, "privacy_cached_consent_record_expired")
            return true
        }
        return false
    }

    @Synchronized
    fun saveConsentRecord(
        context: Context,
        account: Account?,
        consentRecordResponse: ConsentManager.ConsentResponse,
    ): Boolean {
        // The response is compared with the stored record before anything is written. The record
        // text is rewritten only on change, but both timestamps are updated from the response meta
        // on every call.
        val hasChange = hasConsentRecordChanged(context, account, consentRecordResponse.data.consentRecord)
        val guid = getGuid(account)
        val preference = getPrivacyPreferences(context)
        val editor = preference.edit()
        if (hasChange) {
            editor.putString(
                buildKey(guid, "consent_record"),
                consentRecordResponse.data.consentRecord.toString(),
            )
        }
        editor.putLong(
            buildKey(guid, "consentRecordRecheckTimestamp"),
            consentRecordResponse.meta.recheckTimeMillis,
        )
        editor.putLong(
            buildKey(guid, "consentRecordExpiryTimestamp"),
            consentRecordResponse.meta.expiryTimeMillis,
        )
        // commit() is synchronous; the result is true only when the write succeeded and the record
        // content actually changed.
        return editor.commit() && hasChange
    }

    @JvmStatic
    @Synchronized
    fun savePrivacyLinks(context: Context, account: Account?, config: JSONObject?): Boolean {
        // Saves the config under the user's privacyLinks key only when hasPrivacyLinksChanged
        // reports a difference.
        if (hasPrivacyLinksChanged(context, account, config)) {
            setString(context, buildKey(getGuid(account), "privacyLinks"), config.toString())
            return true
        }
        return false
    }

    @JvmStatic
    fun getGpAdsId(context: Context): String? {
        return getString(
            context = context,
            key = "gpaid",
            defaultValue = "",
        )
    }

    @JvmStatic
    fun setGpAdsId(context: Context, gpAdsId: String) {
        setString(context, "gpaid", gpAdsId)
    }

    private fun hasPrivacyLinksChanged(
        context: Context,
        account: Account?,
        params: JSONObject?,
    ): Boolean {
        return try {
            val savedParams = getString(
                context = context,
                key = buildKey(getGuid(account), "privacyLinks"),
                defaultValue = "",
            )
            val link = JSONObject(savedParams)
            // Counts as unchanged only when a non-null params matches the saved JSON by
            // PrivacyUtils.jsonEquals; a null params, or missing or unparsable saved JSON, counts
            // as changed.
            !(params != null && PrivacyUtils.jsonEquals(link, params))
        } catch (e: Exception) {
            true
        }
    }

    @JvmStatic
    @Synchronized
    fun getPrivacyLinks(context: Context, account: Account?, guid: String? = null): PrivacyConfig2? {
        val config = getString(
            context = context,
            key = buildKey(guid ?: getGuid(account), "privacyLinks"),
            defaultValue = "",
        )!!
        // Unparsable or empty stored JSON yields null instead of throwing.
        return try {
            PrivacyConfig2.parse(context, JSONObject(config))
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getPrivacyLinksOrDefault(context: Context, account: Account?): PrivacyConfig2 =
        getPrivacyLinks(context, account) ?: PrivacyConfig2.parse(context, JSONObject())!!

    @JvmStatic
    @Synchronized
    fun getConsentRecord(context: Context, account: Account?): Map<String, String> {
        val record = HashMap<String, String>()
        val recordString = getString(
            context = context,
            key = buildKey(getGuid(account), "consent_record"),
            defaultValue = "",
        )
        try {
            val json = JSONObject(recordString)
            // Only string values are copied; other types are logged and skipped, so the returned
            // map may hold fewer keys than the stored JSON.
            json.keys().forEach {
                val value = json[it]
                if (value is String) {
                    record[it] = json.get(it) as String
                } else {
                    PrivacyLogger.newEventBuilder()
                        .putErrorMessage("Invalid key = $it, value = ${json[it]}")
                        .send(context, "privacy_invalid_consent_record_value")
                }
            }
        } catch (e: Exception) {
            // On a parse failure, such as when no record is stored, the error is logged and an
            // empty map is returned.
            PrivacyLogger.newEventBuilder().putGuid(getGuid(account)).putResponse(recordString.toString())
                .sendError("privacy_cached_consent_record_error")
        }
        return record
    }

    @JvmStatic
    fun hasConsentRecord(context: Context, account: Account?): Boolean {
        val record = getConsentRecordMap(context, account)
        // Expired records count as absent because getConsentRecordMap returns null for them.
        return if (record == null || record.isEmpty()) {
            false
        } else true
    }

    @JvmStatic
    fun getConsentRecordMap(context: Context, account: Account?): Map<String, String>? {
        // Expiry is checked first, so an expired record is never parsed.
        return if (isConsentRecordExpired(context, account)) null
        else getConsentRecord(context, account)
    }

    @JvmStatic
    fun isGdprJurisdiction(context: Context, account: Account?): Boolean {
        val consentRecord = getConsentRecordMap(context, account)
        return if (consentRecord != null && !consentRecord.isEmpty()) {
            // The comparison ignores case, so "TRUE" or "True" count as GDPR; a missing key or an
            // expired or empty record yields false.
            consentRecord.containsKey("isGDPRJurisdiction") &&
                consentRecord["isGDPRJurisdiction"].equals("true", ignoreCase = true)
        } else {
            false
        }
    }

    @JvmStatic
    fun getExpiryTimestamp(): Long {
        // Returns Unix seconds, not millis: at 1,700,000,000,000 ms it returns 1,700,000,000 +
        // 86,400 = 1,700,086,400.
        return System.currentTimeMillis() / 1000 + DEFAULT_EXPIRY_SECONDS
    }

    @JvmStatic
    fun getCurrentUser(context: Context): String? {
        // Falls back to "device", the same guid getGuid uses for a missing account.
        return getString(
            context = context,
            key = "current_user",
            defaultValue = "device",
        )
    }

    @JvmStatic
    fun setCurrentUser(context: Context, account: Account?) {
        // Stores the key prefix, so a null account is recorded as "device".
        setString(context, "current_user", getGuid(account))
    }

    @JvmStatic
    fun getString(context: Context, key: String, defaultValue: String?): String? {
        return getPrivacyPreferences(context).getStringOrDefault(key, defaultValue)
    }

    private fun getPackageString(context: Context, key: String, defaultValue: String?): String? {
        return getPackagePreferences(context).getStringOrDefault(key, defaultValue)
    }

    private fun getDefaultString(context: Context, key: String, defaultValue: String?): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringOrDefault(key, defaultValue)
    }

    private fun getPackageInt(context: Context, key: String, defaultValue: Int): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getIntOrDefault(key, defaultValue)
    }

    /**
     * A separate file named after the app's package; only the US privacy string helpers read,
     * write or remove it.
     */
    private fun getPackagePreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    @Synchronized
    private fun setPackageUsPrivacyString(context: Context, usPrivacyString: String?) {
        if (getPackageString(context, "IABUSPrivacy_String", "") != usPrivacyString) {
            setPackageString(context, "IABUSPrivacy_String", usPrivacyString)
        }
    }

    @Synchronized
    private fun setDefaultUsPrivacyString(context: Context, usPrivacyString: String?) {
        if (getDefaultString(context, "IABUSPrivacy_String", "") != usPrivacyString) {
            setDefaultString(context, "IABUSPrivacy_String", usPrivacyString)
        }
    }

    /**
     * Writes to the default preferences, the same store getPackageInt reads from.
     */
    private fun setPackageInt(context: Context, key: String?, value: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    private fun setPackageString(context: Context, key: String?, value: String?) {
        val preferences = getPackagePreferences(context)
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun setDefaultString(context: Context, key: String?, value: String?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun removePackageString(context: Context, key: String?) {
        val preferences = getPackagePreferences(context)
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    private fun removeDefaultString(context: Context, key: String?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    @JvmStatic
    fun setString(context: Context, key: String, value: String?) {
        // Null values are ignored rather than removing the key, so setGucCookie with null leaves
        // the old cookie in place; clearGucCookie or remove2 deletes it.
        if (value == null) return
        val preference = getPrivacyPreferences(context)
        val editor = preference.edit()
        editor.putString(key, value)
        editor.apply()
    }

    @JvmStatic
    fun getLong(context: Context, key: String, defaultValue: Long): Long {
        return getPrivacyPreferences(context).getLongOrDefault(key, defaultValue)
    }

    @JvmStatic
    fun setLong(context: Context, key: String, value: Long) {
        val preference = getPrivacyPreferences(context)
        val editor = preference.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    @JvmStatic
    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return getPrivacyPreferences(context).getBooleanOrDefault(key, defaultValue)
    }

    @JvmStatic
    fun setBoolean(context: Context, key: String, value: Boolean) {
        val preference = getPrivacyPreferences(context)
        val editor = preference.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    @JvmStatic
    fun getGucCookie(context: Context, account: Account?): String? {
        return getGucCookie(context, account, null)
    }

    @JvmStatic
    fun getGucCookie(context: Context, account: Account?, defaultValue: String?): String? {
        return getString(context, buildKey(getGuid(account), "guc_cookie"), defaultValue)
    }

    @JvmStatic
    fun setGucCookie(context: Context, account: Account?, value: String?) {
        setString(context, buildKey(getGuid(account), "guc_cookie"), value)
    }

    @JvmStatic
    fun clearGucCookie(context: Context, guid: String) {
        remove2(context, buildKey(guid, "guc_cookie"))
    }

    @JvmStatic
    fun getGucCookieRecheckTimestamp(context: Context, account: Account?): Long {
        return getLong(context, buildKey(getGuid(account), "guccookie_recheck_timestamp"), 0L)
    }

    @JvmStatic
    fun setGucCookieRecheckTimestamp(context: Context, account: Account?, value: Long) {
        // The recheck is never scheduled further ahead than MAX_RECHECK_MILLIS.
        val maxTimestamp = System.currentTimeMillis() + MAX_RECHECK_MILLIS
        // Example: a value 30 days ahead is stored as now + 864,000,000 ms, while earlier values,
        // including past ones, are kept unchanged.
        val finalTimestamp = if (value > maxTimestamp) maxTimestamp else value
        setLong(context, buildKey(getGuid(account), "guccookie_recheck_timestamp"), finalTimestamp)
    }

    @JvmStatic
    fun clearGucCookieRecheckTimestamp(context: Context, guid: String) {
        remove2(context, buildKey(guid, "guccookie_recheck_timestamp"))
    }

    @JvmStatic
    fun getConsentRecordRecheckTimestamp(context: Context, account: Account?): Long {
        return getLong(
            context,
            buildKey(getGuid(account), "consentRecordRecheckTimestamp"),
            0L,
        )
    }

    @JvmStatic
    fun clearConsentRecord(context: Context, guid: String) {
        // Removes the record and both timestamps in one edit, so later reads find no record and,
        // with the expiry reading as 0, an expired state.
        getPrivacyPreferences(context).edit()
            .remove(buildKey(guid, "consent_record"))
            .remove(buildKey(guid, "consentRecordRecheckTimestamp"))
            .remove(buildKey(guid, "consentRecordExpiryTimestamp"))
            .apply()
    }

    @JvmStatic
    fun clearPrivacyLinks(context: Context, guid: String) {
        remove2(context, buildKey(guid, "privacyLinks"))
    }

    @JvmStatic
    fun getTrapUri(context: Context, account: Account?): String? {
        return getString(context, buildKey(getGuid(account), "trap_uri"), null)
    }

    @JvmStatic
    fun setTrapUri(context: Context, account: Account?, trapUri: String) {
        setString(context, buildKey(getGuid(account), "trap_uri"), trapUri)
        // A reverse entry maps the trap URI itself to the guid, so clearCachedTrap can find the
        // owning user from the URI alone.
        setString(context, trapUri, getGuid(account))
    }

    @JvmStatic
    fun clearTrapUri(context: Context, guid: String) {
        remove2(context, buildKey(guid, "trap_uri"))
    }

    @JvmStatic
    fun getTrapUriRecheckTimestamp(context: Context, account: Account?): Long {
        return getLong(context, buildKey(getGuid(account), "trap_uri_recheck_timestamp"), 0L)
    }

    @JvmStatic
    fun setTrapUriRecheckTimestamp(context: Context, account: Account?, value: Long) {
        setLong(context, buildKey(getGuid(account), "trap_uri_recheck_timestamp"), value)
    }

    @JvmStatic
    fun clearTrapUriRecheckTimestamp(context: Context, guid: String) {
        remove2(context, buildKey(guid, "trap_uri_recheck_timestamp"))
    }

    @JvmStatic
    fun clearCachedTrap(context: Context, trapUri: Uri?): Boolean {
        if (trapUri == null) return false
        val preference = getPrivacyPreferences(context)
        val editor = preference.edit()
        // Looks up the reverse entry written by setTrapUri to rebuild the user's trap keys; if
        // none exists, userKey is null and the templates produce keys starting with the text
        // "null".
        val userKey = preference.getStringOrDefault(trapUri.toString(), null)
        editor.remove(trapUri.toString())
        editor.remove("${userKey}_trap_uri")
        editor.remove("${userKey}_trap_uri_recheck_timestamp")
        editor.apply()
        // The event is logged after apply() queues the removals, and true is returned whenever a
        // URI was given, whether or not any entry existed.
        PrivacyLogger.newEventBuilder().putTrapUri(trapUri).putGuid(userKey).send(context, "privacy_clear_cached_trap")
        return true
    }

    private fun getPrivacyPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            "com_quatador_mobile_privacy_shared_prefs",
            Context.MODE_PRIVATE,
        )
    }

    @JvmStatic
    fun getGuid(account: Account?): String {
        // Null accounts and empty guids both map to "device", so device-level data and guid-less
        // accounts share one key prefix.
        return if (account == null || TextUtils.isEmpty(account.guid)) {
            "device"
        } else {
            account.guid!!
        }
    }

    @JvmStatic
    fun buildKey(accountGuid: String, key: String): String {
        // Example: guid "device" and key "guc_cookie" give "device_guc_cookie"; clearCachedTrap
        // builds keys of the same shape by hand.
        return "${accountGuid}_$key"
    }

    @JvmStatic
    fun remove2(context: Context, key: String) {
        // Removes a single key from the privacy file; apply() writes to disk asynchronously.
        getPrivacyPreferences(context).edit().remove(key).apply()
    }
}
