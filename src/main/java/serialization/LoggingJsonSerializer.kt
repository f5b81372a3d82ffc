/*
 * Wraps another JsonSerializer and sends every call through invokeLogged, which runs the delegated
 * call, logs any Exception at debug level via logger, and rethrows it unchanged so callers still
 * see the same failure.
 */
package serialization

import ui.error.Logger

import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type

public class LoggingJsonSerializer(
    private val impl: JsonSerializer,
    private val logger: Logger
) : JsonSerializer {
    /**
     * Returns the body's result directly; only Exception subclasses are caught, so Errors pass
     * through unlogged, and rethrowing keeps the original exception and its stack.
     */
    private fun <T> invokeLogged(body: () -> T): T {
        return try {
            body()
        } catch (e: Exception) {
            logger.d("JSON serializer failed", e)
            throw e
        }
    }

    override fun <T> fromJson(json: String, clz: Class<T>): T =
        invokeLogged { impl.fromJson(json, clz) }

    override fun <T> fromJson(json: String, type: Type): T? =
        invokeLogged { impl.fromJson(json, type) }

    override fun <T> fromStream(inputStream: InputStream, clz: Class<T>): T? =
        invokeLogged { impl.fromStream(inputStream, clz) }

    override fun <T> fromStream(inputStream: InputStream, type: Type): T? =
        invokeLogged { impl.fromStream(inputStream, type) }

    override fun <T> toJson(obj: T, clz: Class<T>): String =
        invokeLogged { impl.toJson(obj, clz) }

    override fun <T> toJson(obj: T, type: Type): String =
        invokeLogged { impl.toJson(obj, type) }

    override fun <T> toJson(obj: T): String =
        invokeLogged { impl.toJson(obj) }

    /**
     * Both writeJson overrides return the Unit from invokeLogged, matching the interface's
     * declaration without a result.
     */
    override fun <T> writeJson(obj: T, clazz: Class<T>, outputStream: OutputStream) =
        invokeLogged { impl.writeJson(obj, clazz, outputStream) }

    override fun <T> writeJson(obj: T, type: Type, outputStream: OutputStream) =
        invokeLogged { impl.writeJson(obj, type, outputStream) }
}
