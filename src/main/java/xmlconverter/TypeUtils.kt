/*
 * Reflection helpers for the matchers. Each returns the first type argument or the first upper
 * bound, or null when the type is not of that kind.
 */
package xmlconverter

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal fun Type.firstTypeArgument(): Type? =
  (this as? ParameterizedType)?.actualTypeArguments?.firstOrNull()

internal fun Type.upperBound(): Type? =
  (this as? WildcardType)?.upperBounds?.firstOrNull()
