/*
 * Uses the alert-list parser for a generic type whose first argument is TripRegion. A bare
 * TripRegion never matches, because firstTypeArgument is null for non-generic types.
 */
package xmlconverter

import app.model.TripRegion
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class ListXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? {
    return if (type.firstTypeArgument() == TripRegion::class.java) {
      return XmlResponseConverterFactory.XmlBodyConverter(
        ResponseParser.AlertListParser())
    } else {
      null
    }
  }
}
