/*
 * Uses the sparse-array parser when the first type argument is RawStopEstimation. This matcher is
 * first in the list, so it is checked before all the others.
 */
package xmlconverter

import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import transit.raw.RawStopEstimation

internal class ProfileXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? =
    if (type.firstTypeArgument() == RawStopEstimation::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.SparseArrayParser())
    } else {
      null
    }
}
