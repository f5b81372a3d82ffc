package app.livedata

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Creates a [State] holding the current value held by this [LiveData] instance and updates the [State]
 * every time we receive a new value from this [LiveData]. The current value of the [LiveData] is used
 * as the initial value.
 */
@Composable
fun <T> LiveData<T>.observeAsState(): State<T?> {
    // Before any value is set, this starts as null, because value is null until the LiveData is
    // initialized.
    return observeLiveData(value)
}

/**
 * Creates a [State] holding the current value held by this [LiveData] instance and updates the [State]
 * every time we receive a new value from this [LiveData]. [initialValue] is used while the [LiveData]
 * has not been initialized. Observation is bound to the current lifecycle owner.
 */
@Composable
fun <R, T : R> LiveData<T>.observeLiveData(initialValue: R): State<R> {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created only once per composition. Later changes reach it only through the observer.
    val state = remember {
        mutableStateOf(if (isInitialized) value else initialValue)
    }
    // Keyed on the LiveData and the lifecycle owner: if either changes, the old observer is
    // removed and a new one is registered.
    DisposableEffect(this, lifecycleOwner) {
        val observer = Observer<T> {
            state.value = it
        }
        // Values arrive only while the owner is at least STARTED, and the latest value is replayed
        // when it becomes active.
        observe(lifecycleOwner, observer)
        onDispose {
            removeObserver(observer)
        }
    }
    @Suppress("UNCHECKED_CAST")
    return state as State<R>
}
