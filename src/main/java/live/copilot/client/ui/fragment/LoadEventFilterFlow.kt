/*
 * Exposes only the widget Load events of an untyped upstream flow, and each collect starts a new
 * upstream collection through a filtering collector.
 */
package live.copilot.client.ui.fragment

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import live.copilot.client.helper.event.TelemetryEvent

class LoadEventFilterFlow(
    private val upstream: Flow<Any>,
) : Flow<TelemetryEvent.WidgetEvent.Load> {
    override suspend fun collect(collector: FlowCollector<TelemetryEvent.WidgetEvent.Load>) {
        upstream.collect(LoadEventFilterCollector(collector))
    }
}
