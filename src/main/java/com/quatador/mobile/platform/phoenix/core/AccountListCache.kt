/*
 * Converts a list of cached accounts to and from a JSON string whose AccountList array holds one
 * object per account. The guid, id token and device secret are stored encrypted through
 * KeyStoreCipher with AES/GCM/NoPadding, while the two boolean flags are stored in plain form.
 * serializeAccounts produces the string that parseAccounts reads, so the key names and the cipher
 * transformation in both methods must stay in step.
 */
package com.quatador.mobile.platform.phoenix.core

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Account cache
 *
 */
internal class AccountListCache {

    companion object {
        /**
         * Parse accounts json string
         *
         * @param cacheList json string of the cached accounts
         * @return account list
         */
        @JvmStatic
        fun parseAccounts(cacheList: String): ArrayList<CachedAccount> {
            val parsedAccounts = ArrayList<CachedAccount>()
            try {
                // An empty string means nothing is cached and returns an empty list; a non-empty
                // string without the AccountList key makes getJSONArray throw JSONException, which
                // this method does not catch.
                if (cacheList.isNotEmpty()) {
                    val cachedListObj = JSONObject(cacheList)
                    val accountJsonArray = cachedListObj.getJSONArray("AccountList")
                    for (i in 0 until accountJsonArray.length()) {
                        val accountObj = accountJsonArray.getJSONObject(i)
                        // Each field is decrypted separately with the same transformation that
                        // serializeAccounts uses to encrypt it.
                        val guid = KeyStoreCipher.decrypt(accountObj.getString("AccountGUID"), "AES/GCM/NoPadding")
                        val idToken = KeyStoreCipher.decrypt(accountObj.getString("AccountIdToken"), "AES/GCM/NoPadding")
                        val deviceSecret = KeyStoreCipher.decrypt(accountObj.getString("AccountDeviceSecret"), "AES/GCM/NoPadding")
                        // defaults to true when the key is missing
                        val ds = accountObj.optBoolean("AccountDeviceSessionState", true)
                        // Unlike the session state, this key is required: getBoolean throws when
                        // it is missing.
                        val autoLogin = accountObj.getBoolean("AccountAutoLoggedIn")

                        parsedAccounts.add(CachedAccount(guid, idToken, deviceSecret, ds, autoLogin))
                    }
                }
            } catch (e: KeyStoreException) {
                Telemetry.getInstance().logMessage("phnx_authenticator_recovery_fail_deserialize", e.message)
                // Accounts already parsed are dropped as well, so a key store failure yields an
                // empty list rather than a partial one.
                parsedAccounts.clear()
            }
            return parsedAccounts
        }

        /**
         * Serialize accounts json string
         *
         * @param listOfAccounts list of accounts
         * @return account json string, empty if encryption fails
         */
        @JvmStatic
        fun serializeAccounts(listOfAccounts: List<CachedAccount>): String {
            // Assigned only after every account has been added, so it stays empty when encryption
            // throws one of the three key exceptions caught below.
            var accountsJson = ""
            val cachedListObj = JSONObject()
            val accountJsonArray = JSONArray()
            try {
                listOfAccounts.forEach { account ->
                    val accountObj = JSONObject()

                    accountObj.put("AccountGUID",
                        KeyStoreCipher.encrypt(account.guid, "AES/GCM/NoPadding"))
                    accountObj.put("AccountIdToken",
                        KeyStoreCipher.encrypt(account.idToken, "AES/GCM/NoPadding"))
                    accountObj.put("AccountDeviceSecret",
                        KeyStoreCipher.encrypt(account.deviceSecret, "AES/GCM/NoPadding"))
                    accountObj.put("AccountDeviceSessionState", account.deviceSessionValidState)
                    accountObj.put("AccountAutoLoggedIn", account.autoLoggedIn)

                    accountJsonArray.put(accountObj)
                }
                cachedListObj.put("AccountList", accountJsonArray)
                accountsJson = cachedListObj.toString()
            } catch (e: KeyStoreException) {
                Telemetry.getInstance().logMessage("phnx_authenticator_recovery_fail_serialize", e.message)
            } catch (e: UnrecoverableKeyException) {
                Telemetry.getInstance().logMessage("phnx_authenticator_recovery_fail_serialize", e.message)
            } catch (e: InvalidKeyException) {
                Telemetry.getInstance().logMessage("phnx_authenticator_recovery_fail_serialize", e.message)
            }
            return accountsJson
        }
    }
}
