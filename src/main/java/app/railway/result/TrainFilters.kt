/*
 * Holds the ordered list of train capabilities the result row checks.
 */
package app.railway.result

object TrainFilters {

    /**
     * A getter, so each read builds a fresh list.
     */
    val capabilities: List<TrainCapability>
        get() = listOf(
            TrainCapability.Daily,
            TrainCapability.ExtraTrain,
            TrainCapability.OverNight,
            TrainCapability.WheelChair,
            TrainCapability.ParentChild,
            TrainCapability.BreastFeed,
            TrainCapability.Bike,
        )

}
