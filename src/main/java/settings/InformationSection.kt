/*
 * Wraps the information category as a LazyColumn item: an instance is itself a composable
 * LazyItemScope function, and invoke forwards the item scope and the three fields.
 */
package settings

import androidx.compose.foundation.lazy.LazyItemScope
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.UpdateState

internal class InformationSection(
    private val updateState: androidx.compose.runtime.State<UpdateState>,
    private val updateCount: androidx.compose.runtime.State<Int>,
    private val onUpdateStateChange: (UpdateState) -> Unit
) : @androidx.compose.runtime.Composable LazyItemScope.() -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The State holders are passed on without reading their values, so the values are read
        // only in the callee.
        showSettingsInformationCategory(
            itemScope,
            updateState,
            updateCount,
            onUpdateStateChange
        )
    }
}
