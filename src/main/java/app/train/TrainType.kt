/*
 * Immutable train type record whose color is 0 when not given.
 */
package app.train

data class TrainType(
    val typeId: String,
    val name: String,
    val color: Int = 0,
)
