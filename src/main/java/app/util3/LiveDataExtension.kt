/*
 * Wraps a LiveData so that observers receive every value except the first one the source delivers.
 */
package app.util3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Skip initial value
 */
fun <T : Any> LiveData<T>.skipInitialValue(): LiveData<T> {
    val result = MediatorLiveData<T>()
    // Shared across deliveries; it is cleared on the first one.
    var skipFirst = true
    result.addSource(this) { value ->
        if (skipFirst) {
            skipFirst = false
        } else {
            result.value = value
        }
    }
    return result
}
