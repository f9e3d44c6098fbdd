/*
 * Delivers each emitted telemetry event to onEvent and catches any Exception it throws, so that
 * the exception never reaches the flow.
 */
package live.copilot.client.ui.fragment

import kotlinx.coroutines.flow.FlowCollector

import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.TelemetryObserverConfig

class EventDeliveryCollector(
    private val onEvent: (TelemetryEvent) -> Unit,
    private val onError: ((Throwable) -> Unit)?,
) : FlowCollector<TelemetryEvent> {
    override suspend fun emit(value: TelemetryEvent) {
        try {
            onEvent(value)
        } catch (e: Exception) {
            // The global handler runs only when onError is null. With neither handler set, the
            // exception is dropped.
            onError?.invoke(e)
                ?: TelemetryObserverConfig.onUnhandledException?.invoke(e)
        }
    }
}
