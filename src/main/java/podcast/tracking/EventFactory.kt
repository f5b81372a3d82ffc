/*
 * Starts a builder for this event type with a fresh empty map, so parameters never carry over
 * between events.
 */
package podcast.tracking

import app.pageconfig.PctSdk

public fun EventType.createEvent(screen: Screen, isUserAction: Boolean) = EventBuilder(
    type = category,
    eventName = eventName,
    params = mutableMapOf(),
    trackDelegate = PctSdk.config.trackDelegate,
    screen = screen,
    isUserAction = isUserAction,
)
