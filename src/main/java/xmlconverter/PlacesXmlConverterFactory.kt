/*
 * Uses the stop-list parser when the first type argument is BikeStation. Plain BikeStation and
 * every other type give null.
 */
package xmlconverter

import app.model.BikeStation
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class PlacesXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? =
    if (type.firstTypeArgument() == BikeStation::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.StopListParser())
    } else {
      null
    }
}
