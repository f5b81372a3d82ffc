package geometry.shape

/**
 * The low-word mask keeps a negative y's sign extension from overwriting x in the high bits.
 */
fun pack(x: Float, y: Float): Offset {
    // x in the high 32 bits, y in the low 32 bits
    val bits = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 4294967295L)
    return Offset(bits)
}

fun Offset.centerOf() = pointOf(
    x / 2, y / 2
)

fun Offset.toRect(): Rect =
    rectOf(Size.Zero, this)
