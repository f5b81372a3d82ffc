/*
 * Opens the encrypted preference file dcrSharedPreferences. It is protected by an AES-256-GCM
 * master key that MasterKeys creates in the Android Keystore on first use and reuses afterwards.
 */
package com.quatador.mobile.platform.phoenix.core

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.GeneralSecurityException

object DcrPreferences {

    /**
     * Creates the encrypted shared preferences that hold the DCR data.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun createEncryptedPreferences(context: Context): SharedPreferences {
        val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
        val masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
        // Preference names use deterministic AES256_SIV, so the same name always maps to the same
        // stored key and lookups work; values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            "dcrSharedPreferences",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
