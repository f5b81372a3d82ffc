/*
 * Names for the kotlinx.coroutines dispatchers, many of them aliases. The io and dispatcher
 * properties, and the io, background, backgroundDispatcher, dispatcher, flowDispatcher and
 * stopDispatcher functions, all return Dispatchers.IO. The default property, default, getDefault
 * and computation return Dispatchers.Default, and main returns Dispatchers.Main.
 */
package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AppDispatchers {
    val io: CoroutineDispatcher
        get() = Dispatchers.IO

    /**
     * Without the rename, this property's getter would be called getDefault and clash on the JVM
     * with the getDefault() function below.
     */
    @get:JvmName("defaultDispatcher")
    val default: CoroutineDispatcher
        get() = Dispatchers.Default

    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    fun io(): CoroutineDispatcher = Dispatchers.IO

    fun default(): CoroutineDispatcher = Dispatchers.Default

    fun getDefault(): CoroutineDispatcher = Dispatchers.Default

    fun computation(): CoroutineDispatcher = Dispatchers.Default

    fun main(): CoroutineDispatcher = Dispatchers.Main

    fun background(): CoroutineDispatcher = Dispatchers.IO

    fun backgroundDispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun flowDispatcher(): CoroutineDispatcher = Dispatchers.IO

    fun stopDispatcher(): CoroutineDispatcher = Dispatchers.IO
}
