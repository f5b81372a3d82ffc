/*
 * Pairs a train provider's id with its name.
 */
package app.train

data class TrainProvider(
    val providerId: String,
    val name: String,
)
