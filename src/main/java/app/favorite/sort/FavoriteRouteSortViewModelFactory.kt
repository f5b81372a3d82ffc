/*
 * Builds FavoriteRouteSortViewModel for the stored group id and returns it as the requested type
 * T, whatever modelClass is.
 */
package app.favorite.sort

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class FavoriteRouteSortViewModelFactory (
    private val groupId: Int
): ViewModelProvider.Factory {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        return FavoriteRouteSortViewModel(groupId) as T
    }
}
