/*
 * A coroutine block that collects the flow through LoadEventFilterFlow and a debounce of
 * debounceMillis, with EventDeliveryCollector passing each event to onEvent and failures to
 * onError; it suspends for as long as the collection runs.
 */
package live.copilot.client.ui.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.withDebounce

class LoadEventCollectionTask(
    private val flow: MutableSharedFlow<Any>,
    private val debounceMillis: Long,
    private val onEvent: (TelemetryEvent) -> Unit,
    private val onError: ((Throwable) -> Unit)?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        LoadEventFilterFlow(flow)
            .withDebounce(debounceMillis)
            .collect(EventDeliveryCollector(onEvent, onError))
    }
}
