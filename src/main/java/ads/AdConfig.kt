package ads

/**
 * How a screen shows its banner: the theme it is drawn in and whether the fragment keeps the
 * padding above the ad; a Compose banner column reads its placement (adSize) and whether it keeps
 * the banner's height while loading (visible). Placement and AdScenario name where an ad is shown.
 */
class AdConfig(
    val theme: Theme = Theme.Default,
    val enablePadding: Boolean = true,
    val adSize: AdUnitResolver.Scenario = AdUnitResolver.Scenario.Default,
    val visible: Boolean = true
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
