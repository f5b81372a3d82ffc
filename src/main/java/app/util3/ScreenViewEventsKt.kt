package app.util3

import app.analytics2.Screen
import app.analytics2.ScreenView

/** Sends a screen view of [screen] with the space id and parameters that [init] sets. */
internal fun yi13nSendScreenView(screen: Screen, init: ScreenView.() -> Unit) {
    ScreenView(screen).apply(init).send()
}
