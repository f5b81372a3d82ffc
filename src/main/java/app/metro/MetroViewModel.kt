/*
 * Loads a metro line's map files off the main thread and publishes the pair through LiveData; an
 * exception handler that does nothing absorbs failures, so result simply keeps its previous value.
 */
package app.metro

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.AppDispatchers
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MetroViewModel(
    val repo: MetroRepository = MetroRepository()
) : ViewModel() {

    val ioDispatcher = AppDispatchers.io()
    private val mutableResult = MutableLiveData<Pair<File, File>>()
    val result: LiveData<Pair<File, File>> get() = mutableResult
    private val exceptionHandler = SilentExceptionHandler()

    fun fetchMetroMap(metro: MetroLine) {
        viewModelScope.launch(exceptionHandler) {
            // Only the repository call moves to the IO dispatcher; the coroutine itself runs on
            // viewModelScope's main dispatcher, so setting value afterwards happens on the main
            // thread as LiveData requires.
            val mapFiles = withContext(ioDispatcher) { repo.fetchMapFiles(metro) }
            mutableResult.value = mapFiles
        }
    }

    private class SilentExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
        }
    }
}
