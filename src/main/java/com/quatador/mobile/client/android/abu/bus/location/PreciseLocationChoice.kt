/*
 * Enumerates two choices: turning precise location on, or cancelling.
 */
package com.quatador.mobile.client.android.abu.bus.location

enum class PreciseLocationChoice {
    TurnOnPrecise,
    Cancel
}
