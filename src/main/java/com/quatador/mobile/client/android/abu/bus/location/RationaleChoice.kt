package com.quatador.mobile.client.android.abu.bus.location

/** Choice returned by RationaleDialog. */
internal enum class RationaleChoice {
    /**
     * RationaleDialog maps a null answer to DontAskAgain, never to OkToAsk.
     */
    OkToAsk,
    DontAskAgain
}
