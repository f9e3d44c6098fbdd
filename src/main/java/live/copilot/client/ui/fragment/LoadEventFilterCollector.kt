/*
 * Drops every emitted value that isn't a widget Load event and forwards the rest, now typed as
 * Load, to the wrapped collector.
 */
package live.copilot.client.ui.fragment

import kotlinx.coroutines.flow.FlowCollector

import live.copilot.client.helper.event.TelemetryEvent

class LoadEventFilterCollector(
    private val collector: FlowCollector<TelemetryEvent.WidgetEvent.Load>,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        if (value is TelemetryEvent.WidgetEvent.Load) {
            collector.emit(value)
        }
    }
}
