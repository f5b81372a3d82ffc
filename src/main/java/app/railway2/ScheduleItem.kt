package app.railway2

/**
 * A row of the train info list: a stop of the train or an ad banner.
 */
sealed interface ScheduleItem
