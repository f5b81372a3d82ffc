/*
 * One step of the XML converter chain. It returns a converter for a type it recognizes, or null to
 * pass.
 */
package xmlconverter

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

internal interface ConverterFactoryMatcher {
  fun create(
    type: Type,
    annotations: Array<out Annotation>,
    retrofit: Retrofit
  ): Converter<ResponseBody, *>?
}
