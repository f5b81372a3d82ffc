/*
 * Asks the train info view model to load its screen data for one train, passing the train id, the
 * locale tag, null and two zeros.
 */
package app.railway

import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoViewModel
import kotlinx.coroutines.CoroutineScope

class TrainInfoShowCoroutine(
    private val viewModel: TrainInfoViewModel,
    private val trainId: String,
    private val appLocale: SettingsHelper.AppLocale,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.fetchTrainInfoScreenData(trainId, appLocale.tag, null, 0, 0)
    }
}
