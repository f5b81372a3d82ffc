/*
 * Lists the log events, each paired with the event name it is logged under and a scope flag. Only
 * UserColor and DashboardMode set isUserScoped to true.
 */
package analytics.event

enum class LogEventType(val logName: String, val isUserScoped: Boolean) {
    EstimationApiError("bus_estimation_api_log", false),
    EstimationApiDuration("bus_estimation_duration", false),
    PreferenceResult("bus_preference_api", false),
    LoyaltyPlantResult("bus_loyalty_plant_api", false),
    CheckUserRegion("bus_check_region", false),
    UserColor("bus_user_app_color_android", true),
    DashboardMode("bus_user_dashboard_mode_android", true),
    AppInfo("app_info", false)
}
