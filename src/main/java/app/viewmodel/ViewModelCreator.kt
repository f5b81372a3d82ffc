package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Creates ViewModel from provided factory. Handles backward compatibility of factory.
 * First try to create ViewModel with factory that has been supplied with extra parameter.
 * Throw AbstractMethodError if the factory does not support it.
 * Second try to create ViewModel with factory that has been supplied with extra parameter in legacy format.
 * Throw AbstractMethodError if the factory does not support it.
 * Third try to create ViewModel with factory that does not have extra parameter.
 */
object ViewModelCreator {

    /**
     * Only AbstractMethodError moves to the next create overload; any other exception thrown by
     * the factory propagates to the caller unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    fun <VM : ViewModel> createViewModel(factory: Factory, modelClass: KClass<VM>, extras: CreationExtras): VM {
        try {
            return factory.create(modelClass, extras)
        } catch (ex: AbstractMethodError) {
            try {
                // Same extras passed with the Java class for factories implementing only that
                // overload.
                return factory.create(modelClass.java, extras) as VM
            } catch (ex1: AbstractMethodError) {
                return factory.create(modelClass.java) as VM
            }
        }
    }
}
