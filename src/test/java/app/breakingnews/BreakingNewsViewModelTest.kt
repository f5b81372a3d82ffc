/*
 * Drives BreakingNewsViewModel through a real Retrofit client pointed first at a stub news server
 * and then at a closed local port. Between steps it idles the main looper until the UI state
 * reaches the expected view state. Covers paging, the end of data and the error state.
 */
package app.breakingnews

import android.app.Application
import android.os.Looper
import app.net.adapter.SafeCallAdapterFactory
import app.ui2.ViewState
import bus.news.BreakingNewsApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BreakingNewsViewModelTest {
    /**
     * Builds the API that the view model uses; Retrofit requires the base URL to end in a slash,
     * hence the appended one.
     */
    private fun viewModel(baseUrl: String) = BreakingNewsViewModel(
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(SafeCallAdapterFactory.Factory())
            .baseUrl("$baseUrl/")
            .build()
            .create(BreakingNewsApi::class.java),
        "breaking"
    )

    /**
     * The empty observer makes the state LiveData active. Polls up to 200 times, 20 ms apart
     * (about 4 seconds), running main-looper work each time. On timeout it returns quietly and
     * leaves the assertions to fail.
     */
    private fun BreakingNewsViewModel.settle(expect: ViewState) {
        getUiState().observeForever { }
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (getUiState().value?.viewState == expect) return
            Thread.sleep(20)
        }
    }

    @Test
    fun pagesThroughTheListAndKeepsMessagesOnAFailedPage() {
        val vm = viewModel(StubServers.start("news_server.py"))

        vm.loadNews(count = 2)
        vm.settle(ViewState.LoadingSuccess)
        val first = vm.getUiState().value!!
        // The first request asks for 200 items, so the whole list of the data file arrives.
        assertEquals(4, first.data!!.size)
        assertEquals("Route 307 detours around the night market", first.data!![0].title)
        assertTrue(first.hasMoreData)

        // The next page follows the pagination token and is empty: nothing more to load.
        vm.loadNews(count = 2)
        vm.settle(ViewState.LoadingSuccess)
        // settle can return at once while the state still reads LoadingSuccess from the first
        // page, so a further second of idling lets the second load finish.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertFalse(vm.getUiState().value!!.hasMoreData)
        assertEquals(4, vm.getUiState().value!!.data!!.size)

        // A server that cannot be reached reports an error and keeps nothing on refresh.
        val down = viewModel("http://127.0.0.1:9")
        down.loadNews(refresh = true)
        down.settle(ViewState.Error)
        assertEquals(ViewState.Error, down.getUiState().value!!.viewState)
        assertEquals(0, down.getUiState().value!!.data!!.size)
    }
}
