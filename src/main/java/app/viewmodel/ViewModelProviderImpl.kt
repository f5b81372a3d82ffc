package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.ViewModelProvider.OnRequeryFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.viewmodel.keys.ViewModelKeys
import kotlin.reflect.KClass

/**
 * Looks up ViewModels in a [ViewModelStore] and creates missing ones with the given factory and extras.
 */
class ViewModelProviderImpl(
    private val store: ViewModelStore,
    private val factory: Factory,
    private val extras: CreationExtras
) {

    constructor(
        owner: ViewModelStoreOwner,
        factory: Factory,
        extras: CreationExtras
    ) : this(owner.viewModelStore, factory, extras)

    /**
     * Returns an existing ViewModel or creates a new one in the store associated with this
     * `ViewModelProviderImpl`.
     *
     * @return A ViewModel that is an instance of the given [modelClass].
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : ViewModel> get(modelClass: KClass<T>, key: String = ViewModelKeys.keyFor(modelClass)): T {
        // A missing key yields null, and isInstance(null) is false, so both missing and wrongly
        // typed entries take the create branch.
        val viewModel = store[key]
        if (modelClass.isInstance(viewModel)) {
            if (factory is OnRequeryFactory) {
                // Non-null here because the isInstance check above already excluded null.
                factory.onRequery(viewModel!!)
            }
            return viewModel as T
        } else {
            // Extras are copied so adding the key below leaves the caller's extras untouched
            // across calls.
            val mutableExtras = MutableCreationExtras(extras)
            mutableExtras[ViewModelKeys.VIEW_MODEL_KEY] = key
            // The new instance is put under the same key, replacing whatever entry of another type
            // it held.
            return ViewModelCreator.createViewModel(factory, modelClass, mutableExtras).also { vm -> store.put(key, vm) }
        }
    }

}
