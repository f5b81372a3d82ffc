/*
 * A Retrofit converter factory that turns XML response bodies into the types declared by service
 * methods. It asks a fixed chain of matchers and returns null when none of them accepts the type,
 * so Retrofit can move on to other factories. Every converter it hands out passes the whole body
 * to one ResponseParser.
 */
package xmlconverter

import java.lang.reflect.Type
import network.parser.ResponseParser
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class XmlResponseConverterFactory : Converter.Factory() {
  companion object {
    /**
     * create is an alias for createFactory, and each call builds a new factory with its own
     * matcher list.
     */
    fun createFactory(): XmlResponseConverterFactory = XmlResponseConverterFactory()

    fun create(): XmlResponseConverterFactory = createFactory()
  }

  /**
   * This order decides which matcher wins when more than one accepts a type.
   * FallbackXmlConverterFactory is placed last.
   */
  private val converters: List<ConverterFactoryMatcher> = listOf(
    ProfileXmlConverterFactory(),
    PlacesXmlConverterFactory(),
    NearbyPassbyConverterFactory(),
    WrappedXmlConverterFactory(),
    ListXmlConverterFactory(),
    PaymentXmlConverterFactory(),
    ActivityXmlConverterFactory(),
    SettingsXmlConverterFactory(),
    FallbackXmlConverterFactory()
  )

  // The first matcher that accepts the type supplies the converter
  override fun responseBodyConverter(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>? {
    // asSequence makes the search lazy, so no matcher after the first non-null result is called.
    return converters
      .asSequence()
      .mapNotNull { factory ->
        factory.create(type, annotations, retrofit)
      }.firstOrNull()
  }

  class XmlBodyConverter<T>(
    private val xmlParser: ResponseParser<T>
  ) : Converter<ResponseBody, T> {

    /**
     * Parsing happens when Retrofit converts each response body, using the parser given to this
     * converter.
     */
    override fun convert(value: ResponseBody): T = xmlParser.parse(value)
  }
}
