/*
 * Each constant holds the lowercase key string sent as an event parameter name. Callers must read
 * key, because the uppercase constant names would not match.
 */
package app.analytics2

/**
 * Event parameter keys.
 */
enum class EventParam(val key: String) {
    ACTION("action"),
    SOURCE("source"),
    TYPE("type"),
    PROVIDER("provider"),
    KEYWORD("keyword"),
    GROUP("group"),
    OPTIONS("options"),
    DURATION("duration"),
    SET_DISPLAY("set_display"),
    DISPLAY("display"),
    REGION("region"),
    SELECT_DATE("select_date"),
    SELECT_STATION("select_station"),
    ADD_TRACKING("add_tracking"),
    SORT_TRACKING("sort_tracking"),
    DATE("date"),
    TIME("time"),
    ADD_ALL("add_all"),
    VER("ver")
    ;

}
