/*
 * Matches only the plain TrainInfo type and parses it with the result parser. Because it comes
 * last in the list, it is reached only after every other matcher returns null.
 */
package xmlconverter

import app.train.TrainInfo
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class FallbackXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? {
    return if (type == TrainInfo::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.ResultParser())
    } else {
      null
    }
  }
}
