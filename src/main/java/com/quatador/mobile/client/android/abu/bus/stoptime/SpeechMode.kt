/*
 * Stores speech modes as ints: getPreferenceValue writes the ordinal and fromValue reads it back,
 * so reordering the constants changes what saved values mean.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

enum class SpeechMode{
    WHEN_CHANGED,
    WHEN_15_SECONDS,
    WHEN_30_SECONDS;

    fun getPreferenceValue() : Int {
        return ordinal
    }

    companion object {
        /**
         * Any value other than 1 or 2 gives WHEN_CHANGED.
         */
        fun fromValue(value : Int) : SpeechMode {
            return when(value){
                1 -> WHEN_15_SECONDS
                2 -> WHEN_30_SECONDS
                else -> WHEN_CHANGED
            }
        }
    }

}
