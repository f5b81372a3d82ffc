/*
 * Shorthand for stateIn that keeps the upstream running only while the StateFlow has subscribers.
 */
package app.bus.estimation2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

fun <T> Flow<T>.stateIn(scope: CoroutineScope, initialValue: T): StateFlow<T>
= stateIn(scope, SharingStarted.WhileSubscribed(), initialValue)
