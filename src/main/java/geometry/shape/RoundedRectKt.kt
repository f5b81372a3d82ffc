/*
 * Builds RoundedRect values from edge coordinates and per-corner radii packed into Long values,
 * and tests whether every corner shares one radius.
 */
package geometry.shape

fun roundedRectUniform(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float): RoundedRect {
    // The single packed radius is passed for all four corners.
    val radius = packOffset(radiusX, radiusY)

    return RoundedRect(left, top, right, bottom, radius, radius, radius, radius)
}

/**
 * Any corner the caller does not pass gets CornerRadius.zero().
 */
fun roundedRectFromCorners(rect: Rect, topLeft: Long = CornerRadius.zero(), topRight: Long = CornerRadius.zero(), bottomRight: Long = CornerRadius.zero(), bottomLeft: Long = CornerRadius.zero()): RoundedRect =
    RoundedRect(rect.left, rect.top, rect.right, rect.bottom, topLeft, topRight, bottomRight, bottomLeft)

fun roundedRectFromRadius(left: Float, top: Float, right: Float, bottom: Float, radius: Long): RoundedRect =
    roundedRectUniform(left, top, right, bottom, CornerRadius.x(radius), CornerRadius.y(radius))

/**
 * True only if all eight corner components equal topLeft's x; for example, topLeft 4×4 with
 * bottomLeft y of 5 gives false.
 */
fun RoundedRect.isCircular(): Boolean =
    CornerRadius.x(topLeft) == CornerRadius.y(topLeft)
        && CornerRadius.x(topLeft) == CornerRadius.x(topRight)
        && CornerRadius.x(topLeft) == CornerRadius.y(topRight)
        && CornerRadius.x(topLeft) == CornerRadius.x(bottomRight)
        && CornerRadius.x(topLeft) == CornerRadius.y(bottomRight)
        && CornerRadius.x(topLeft) == CornerRadius.x(bottomLeft)
        && CornerRadius.x(topLeft) == CornerRadius.y(bottomLeft)
