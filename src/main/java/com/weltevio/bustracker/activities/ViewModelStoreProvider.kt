/*
 * Defers reading the activity's ViewModelStore until the function is invoked rather than at
 * construction.
 */
package com.weltevio.bustracker.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
