/*
 * Matches only the exact Route type and parses it with the object parser. Generic types that
 * contain Route fall through with null.
 */
package xmlconverter

import app.model.Route
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class SettingsXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? =
    if (type == Route::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.ObjectParser())
    } else {
      null
    }
}
