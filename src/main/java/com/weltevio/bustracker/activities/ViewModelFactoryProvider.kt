/*
 * Defers reading the activity's default ViewModel factory until the function is invoked, not when
 * this object is built.
 */
package com.weltevio.bustracker.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
