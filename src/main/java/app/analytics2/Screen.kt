/*
 * Lists the screen names for screen view events. ScreenView sends the value, not the constant
 * name, and skips the send when the value is empty; no constant here has an empty value. Some
 * values are far from their names, such as PlacePicker with route_planning_map_placeapi_view, so
 * check value when matching reports.
 */
package app.analytics2

/**
 * Screen names used for screen view events.
 */
enum class Screen(private val value: String) {
    Home("home_view"),
    BikeSharing("bike_sharing_view"),
    MRTRoute("mrt_route_view"),
    TaiwanTravel("taiwan_travel_view"),
    TrainSchedule("train_schedule_view"),
    /**
     * This entry has its own value, so its views are counted apart from TrainSchedule's.
     */
    TrainScheduleV2("train_schedule_view_v2"),
    HSRSchedule("highspeedrail_schedule_view"),
    VehicleTracking("vehicle_tracking_view"),
    Updates("updates_view"),
    Settings("settings_view"),
    BusRouteSearch("bus_route_search_view"),
    NearbyStops("nearby_stops_view"),
    RoutePlanning("route_planning_view"),
    MyStops("my_stops_view"),
    BusRouteV2("bus_route_view_v2"),
    ArrivalTimer("arrival_timer_view"),
    PassbyBuses("passby_buses_view"),
    BusInfo("bus_info_view"),
    RouteStopMap("route_stop_map_view"),
    RoutePlanningMap("route_planning_map_view"),
    NearbyStopsPlanningMapView("nearby_stops_planning_map_view"),
    NearbyStopsMap("nearby_stops_map_view"),
    MRTStationInfo("mrt_station_info_view"),
    ArrivalReminder("arrival_reminder_view"),
    ArrivalReminderV2("arrival_reminder_view_v2"),
    MelmeniaRoute("melmenia_route_view"),
    PlacePicker("route_planning_map_placeapi_view"),
    Notification("notification_view"),
    TopNews("topnews_view"),
    Autocomplete("route_autocomplete_view"),
    LoyaltyIntro("loyalty_intro"),
    DailyCheckin("daily_checkin"),
    TreeCollection("tree_collection"),
    TreeCert("tree_cert"),
    RewardCenter("tree_reward"),
    Loyalty("loyalty_view"),
    IMNotification("notification_imview"),
    SmartRating("smart_rating_view"),
    ;

    /**
     * Returns the string that ScreenView passes to AnalyticsSender.sendScreen.
     */
    fun getValue() = value
}
