/*
 * Caches one instance per factory: get() creates it under a lock on first use, later calls return
 * the cached value, and onClose() passes it to the definition's callable and clears it so the next
 * get() builds a new one.
 */
package di

import org.koin.core.Koin
import org.koin.core.definition.BeanDefinition

class SingleInstance<T>(
        koin: Koin,
        beanDefinition: BeanDefinition<T>
) : InstanceFactory<T>(
        koin = koin,
        beanDefinition = beanDefinition
) {

    private var instance: T? = null

    override fun resolve(instanceContext: InstanceContext): T {
        val _instance = this.instance
        return when {
            // Only delegates to the superclass when nothing is cached; otherwise the cached value
            // is returned.
            _instance == null -> super.resolve(instanceContext)
            else -> _instance
                    ?: throw IllegalStateException("Single instance created couldn't return value")
        }
    }

    override fun get(context: InstanceContext): T {
        synchronized(this) {
            // The check and the assignment share synchronized(this), so concurrent first calls
            // resolve only once.
            if (!isCreated()) instance = resolve(context)
        }
        return instance ?: throw IllegalStateException("Single instance created couldn't return value")
    }

    override fun onClose() {
        beanDefinition.a().a()?.invoke(instance)
        instance = null
    }

    /**
     * A resolved null counts as not created, so a definition yielding null is resolved again on
     * each get(), which then throws.
     */
    fun isCreated(): Boolean = instance != null
}
