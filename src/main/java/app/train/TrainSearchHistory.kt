/*
 * Records one searched pair of origin and destination stations.
 */
package app.train

data class TrainSearchHistory(
    val originStation: TrainStation,
    val destinationStation: TrainStation,
)
