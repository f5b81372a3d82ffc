/*
 * Gives each analytics area a numeric space id. AbstractEvent.setSpaceId copies the id into an
 * event, and an event whose space id is never set sends 0. Constants are not ordered by value, and
 * nothing checks for repeats, so a new constant must take an id not already used.
 */
package app.analytics2

/**
 * Space ids attached to analytics events.
 */
enum class SpaceId(private val spaceId: Long) {

    Root(964322154),
    Home(964322156),
    BikeSharing(964322157),
    MRTRoute(964322158),
    TaiwanTravel(964322159),
    /**
     * Entries here are not paired with Screen by code. Some have no Screen constant, such as
     * BusPrice and BusRoute, and some names differ, such as PassBy against PassbyBuses.
     */
    BusPrice(964322160),
    TrainSchedule(964322161),
    TrainScheduleV2(991470752),
    VehicleTracking(964322162),

    Updates(964322163),
    Settings(964322164),

    RouteSearch(964322165),
    NearbyStops(964322166),
    RoutePlanning(964322167),
    MyStops(964322168),
    BusRoute(964322169),
    BusRouteV2(964323231),
    ArrivalTimer(964322170),
    PassBy(964322171),
    BusInfo(964322172),

    RouteStopMap(964322173),

    RoutePlanningMap(964322174),
    NearbyStopsMap(964322197),
    MRTStationInfo(964322199),

    NearbyStopsPlanningMapView(964322249),

    ArrivalReminderView(964322490),

    ArrivalReminderViewV2(964323625),

    MelmeniaView(964322680),

    HighSpeedRailSchedule(964322659),

    SpacePicker(964322772),

    NotificationDialog(964323228),

    PodcastDialog(964322175),

    TopNews(964323316),

    BreakingNews(964323315),

    Autocomplete(964323360),

    APILog(964323288),

    Widget(964323971),

    LoyaltyIntro(964324137),

    DailyCheckin(964324136),

    TreeCollection(964324140),

    TreeCert(964324141),

    TreeReward(964324522),

    LoyaltyPromptHome(964324792),

    LoyaltyPromptEstimationExit(964324793),

    NativeADs(964324865),

    BannerADs(964324864),

    ImNotification(991470037),

    PodcastMiniPlayer(964324706),
    PodcastDiscover(964324708),
    PodcastSinglePage(964324709),
    PodcastEpisodePage(964324710),
    PodcastMyFollowPage(964324873),
    PodcastSearchAssistPage(991470202),
    PodcastSearchResultPage(991470203),

    SmartRating(991470402)
    ;

    /**
     * Returns the id that setSpaceId stores on an event.
     */
    fun getSpaceId() = spaceId
}
