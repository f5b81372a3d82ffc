package app.util3

import app.map.MapController

fun MapController.applyPushSettings(
    hvdCallout: Boolean = true,
    hvdSegment: Boolean = true,
    hvdSignal: Boolean = true,
    newsInline: Boolean = true,
    newsOverlay: Boolean = true,
) {
    this.pushSettings().setHvdCallout(hvdCallout)
    this.pushSettings().setHvdSegment(hvdSegment)
    this.pushSettings().setHvdSignal(hvdSignal)
    this.pushSettings().setNewsInline(newsInline)
    this.pushSettings().setNewsOverlay(newsOverlay)
}
