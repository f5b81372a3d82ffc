/*
 * Supplies the single-item parser only for the exact Bus type. Any other type, including a generic
 * type with a Bus argument, gets null.
 */
package xmlconverter

import app.model.Bus
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class ActivityXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? =
    if (type == Bus::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.SingleItemParser())
    } else {
      null
    }
}
