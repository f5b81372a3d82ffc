/*
 * Uses the route-list parser when the first type argument is a wildcard whose first upper bound is
 * Region2. A type argument written as Region2 directly does not match, because upperBound returns
 * null for non-wildcards.
 */
package xmlconverter

import app.model.Region2
import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal class WrappedXmlConverterFactory : ConverterFactoryMatcher {
  override fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? {
    val typeArgument = type.firstTypeArgument()

    return if (typeArgument?.upperBound() == Region2::class.java) {
      XmlResponseConverterFactory.XmlBodyConverter(ResponseParser.RouteListParser())
    } else {
      null
    }
  }
}
