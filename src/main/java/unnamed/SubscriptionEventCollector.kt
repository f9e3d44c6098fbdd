/*
 * Passes each value to onEvent; an Exception from it goes to onError and emit returns normally, so
 * collection continues.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class SubscriptionEventCollector<T>(
    private val onEvent: (T) -> Unit,
    private val onError: (Throwable) -> Unit
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        try {
            onEvent(value)
        } catch (e: Exception) {
            onError(e)
        }
    }
}
