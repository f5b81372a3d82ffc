/*
 * Uses the line-list parser when the first type argument is PathPolyline. A non-generic type gives
 * null here, so it never matches.
 */
package xmlconverter

import app.data.xml.PolylineXmlHandler.PathPolyline
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class PaymentXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? =
    if (type.firstTypeArgument() == PathPolyline::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.LineListParser())
    } else {
      null
    }
}
