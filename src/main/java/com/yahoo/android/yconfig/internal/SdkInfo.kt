/*
 * Value type pairing a package name with a version; equals needs both strings to match exactly,
 * and hashCode mixes the same two fields so equal instances hash alike.
 */
package com.yahoo.android.yconfig.internal

/**
 * This class defines the SDK Information
 */
class SdkInfo(val packageName: String, val version: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SdkInfo) {
            return false
        }
        val info: SdkInfo = other
        // compareTo returning non-zero means the strings differ.
        if (packageName.compareTo(info.packageName) != 0) {
            return false
        }
        return if (version.compareTo(info.version) != 0) {
            false
        } else true
    }

    override fun hashCode(): Int {
        return 31 * packageName.hashCode() + version.hashCode()
    }

    override fun toString(): String {
        // For example "sdk:1.0".
        return "$packageName:$version"
    }
}
