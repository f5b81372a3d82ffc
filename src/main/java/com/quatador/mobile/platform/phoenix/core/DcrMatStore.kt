/*
 * Reads, writes and clears a single stored string under the dcr_mat key, using the Phoenix string
 * helpers of AuthUtils.AppLockPrefs.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context

object DcrMatStore {
    private const val PREF_DCR_MAT = "dcr_mat"

    fun getDcrMat(context: Context): String {
        return AuthUtils.AppLockPrefs.getPhoenixString(context, PREF_DCR_MAT)
    }

    fun setDcrMat(context: Context, mat: String) {
        // Writes only when the value differs, so setting the same value again skips the write.
        if (getDcrMat(context) != mat) {
            AuthUtils.AppLockPrefs.putPhoenixString(context, PREF_DCR_MAT, mat)
        }
    }

    fun clearDcrMat(context: Context) {
        AuthUtils.AppLockPrefs.removeFromPhoenixPrefs(context, PREF_DCR_MAT)
    }
}
