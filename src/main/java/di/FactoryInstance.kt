/*
 * Resolves a fresh instance on every get() call and keeps nothing between calls.
 */
package di

import org.koin.core.Koin
import org.koin.core.definition.BeanDefinition

class FactoryInstance<T>(
    koin: Koin,
    beanDefinition: BeanDefinition<T>
) : InstanceFactory<T>(
    koin = koin,
    beanDefinition = beanDefinition
) {
    override fun get(context: InstanceContext): T {
        return resolve(instanceContext = context)
    }

    override fun onClose() {
        // Nothing is held, so the callable reached through the definition, if non-null, is invoked
        // with null.
        beanDefinition.a().a()?.invoke(null)
    }
}
