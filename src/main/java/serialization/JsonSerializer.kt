/*
 * Declares conversion between objects and JSON text or streams, picking the target by Class or by
 * reflective Type; only the Class-based fromJson promises a non-null result, while the other
 * readers may return null.
 */
package serialization

import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type

public interface JsonSerializer {
    public fun <T> fromJson(json: String, clz: Class<T>): T
    public fun <T> fromJson(json: String, type: Type): T?

    public fun <T> fromStream(inputStream: InputStream, clz: Class<T>): T?
    public fun <T> fromStream(inputStream: InputStream, type: Type): T?

    public fun <T> toJson(obj: T, clz: Class<T>): String
    public fun <T> toJson(obj: T, type: Type): String
    public fun <T> toJson(obj: T): String

    public fun <T> writeJson(obj: T, clazz: Class<T>, outputStream: OutputStream)
    public fun <T> writeJson(obj: T, type: Type, outputStream: OutputStream)
}
