/*
 * Selects a parser for generic types whose first argument is TheLocation: the notice-list parser
 * for @Named("nearby") and the advisory-list parser for "passby".
 */
package xmlconverter

import app.model.TheLocation
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class NearbyPassbyConverterFactory : ConverterFactoryMatcher {
  override fun create(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
    if (type.firstTypeArgument() == TheLocation::class.java) {
      // The @Named annotation on the call selects the parser
      val valueType = annotations.filterIsInstance<Named>().firstOrNull()?.name
      // Only the first Named annotation counts. A missing annotation, any other name or a
      // non-matching type all return null.
      if (valueType == "nearby") {
        return XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.NoticeListParser())
      } else if (valueType == "passby") {
        return XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.AdvisoryListParser())
      }
    }
    return null
  }
}
