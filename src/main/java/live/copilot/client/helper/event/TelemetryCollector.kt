/*
 * Runs onEvent for each emitted value inside try-catch, so one failing event does not stop
 * collection.
 */
package live.copilot.client.helper.event

import kotlinx.coroutines.flow.FlowCollector

/**
 * 应用异常处理的收集器，每个事件在 try-catch 中处理。
 */
internal class TelemetryCollector<T>(
    private val onEvent: (T) -> Unit,
    private val onError: ((Throwable) -> Unit)?
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        try {
            onEvent(value)
        } catch (e: Exception) {
            // The global handler runs only when onError is null; with neither set, the exception
            // is dropped.
            onError?.invoke(e)
                ?: TelemetryObserverConfig.onUnhandledException?.invoke(e)
        }
    }
}
