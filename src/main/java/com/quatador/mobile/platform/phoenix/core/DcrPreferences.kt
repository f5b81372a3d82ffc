package com.quatador.mobile.platform.phoenix.core

import Y1.a_2
import Y1.b_2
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
        val keyGenParameterSpec = b_2.a
        val masterKeyAlias = b_2.c(keyGenParameterSpec)
        return a_2.a(
            "dcrSharedPreferences",
            masterKeyAlias,
            context,
            a_2.d_2.AES256_SIV,
            a_2.e_2.AES256_GCM
        )
    }
}
