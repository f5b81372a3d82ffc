package ads

/**
 * How a screen shows its banner: the theme it is drawn in and whether the fragment keeps the
 * padding above the ad. Placement and AdScenario name where an ad is shown.
 */
class AdConfig(
    val theme: Theme = Theme.Default,
    val enablePadding: Boolean = true
) {
    enum class Theme {
        Default
    }

    enum class Placement {
        RouteSearch,
        TrainInfo,
        TrainTimetable,
        TrainScheduleResult
    }

    enum class AdScenario {
        Default,
        TrackerList,
        LoyalPlant
    }
}
