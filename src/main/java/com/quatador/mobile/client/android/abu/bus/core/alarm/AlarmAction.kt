/*
 * Maps a string to the alarm action of the same name, with Unknown for null or unrecognised names.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

enum class AlarmAction {
    Create,
    Cancel,
    Update,
    Speech,
    CancelRemind,
    Unknown;

    companion object {
        fun fromValue(value: String?): AlarmAction {
            return value?.let {
                try {
                    // Names must match exactly, including case.
                    valueOf(value)
                } catch (e: IllegalArgumentException) {
                    Unknown
                }
            } ?: Unknown
        }
    }
}
