/*
 * Holds the key and fallback value shared by the Bundle-backed delegates that extend it.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.properties.ReadWriteProperty

abstract class BundleDelegateBase<T>(
    protected val key: String,
    protected val defaultValue: T
) : ReadWriteProperty<Bundle, T>
