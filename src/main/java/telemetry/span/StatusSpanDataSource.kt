/*
 * For each status update, reads the clock once and passes that time to recordStatus on the
 * previously captured data. It then stores new capture data built from the status and the same
 * time. The capacity given to the base class is a constant 100.
 */
package telemetry.span

import io.embrace.android.embracesdk.internal.arch.datasource.d_2
import io.embrace.android.embracesdk.internal.arch.datasource.e_2
import io.embrace.android.embracesdk.internal.arch.datasource.f_2
import telemetry.cache.CacheReader
import telemetry.capture.CapturedSpanData
import clock.Clock
import telemetry.limits.CapacityProvider
import telemetry.logging.ErrorLogger
import telemetry.schema.SpanStatus
import telemetry.tracing.SpanService

/**
 * Records each status change as a span, ending the previous one at the time of the change.
 */
internal class StatusSpanDataSource(
    private val clock: Clock,
    spanService: SpanService,
    logger: ErrorLogger
) : e_2(
    spanService,
    logger,
    CapacityProvider { 100 }
), StatusListener {
    private var capturedData: CapturedSpanData? = null

    override fun onStatus(status: CacheReader) {
        // Both steps use this one instant.
        val time = clock.now()

        // This step is skipped on the first update, when nothing has been captured yet.
        if (capturedData != null) {
            captureSpanData(false, d_2.a()) {
                capturedData?.recordStatus(time)
            }
        }

        captureSpanData(true, d_2.a()) {
            // Replacing capturedData means the next update acts on this new capture.
            capturedData = f_2.a(
                this,
                SpanStatus.Status(status),
                time,
            )
        }
    }

    companion object
}
