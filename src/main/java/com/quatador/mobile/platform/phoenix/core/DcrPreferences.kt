package com.quatador.mobile.platform.phoenix.core

import androidx.security.crypto.EncryptedSharedPreferences as a_2
import androidx.security.crypto.MasterKeys as b_2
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
        // The file name "dcrSharedPreferences" is fixed. Renaming it leaves data already stored in
        // the old file unread.
        val keyGenParameterSpec = b_2.AES256_GCM_SPEC
        val masterKeyAlias = b_2.getOrCreate(keyGenParameterSpec)
        return a_2.create(
            "dcrSharedPreferences",
            masterKeyAlias,
            context,
            a_2.PrefKeyEncryptionScheme.AES256_SIV,
            a_2.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
