/*
 * A coroutine block that feeds one owner all telemetry. It first replays that owner's events kept
 * in pendingGlobalEvents, then collects globalEvents with a debounce. A failing delivery goes to
 * onError and the next event is still delivered. Cancellation ends the run quietly, and any other
 * Exception ends it after onError.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope
import live.copilot.client.helper.event.TelemetryDispatcher
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.withDebounce

internal class GlobalEventCollectionTask(
    private val receiver: TelemetryEventBus,
    private val owner: LifecycleOwner,
    private val onError: (Throwable) -> Unit,
    private val onEvent: (TelemetryEvent) -> Unit,
    private val debounceMillis: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            receiver.pendingGlobalEvents[owner]?.let { pendingEvents ->
                pendingEvents.forEach { event ->
                    try {
                        onEvent(event)
                    } catch (e: Exception) {
                        onError(e)
                    }
                }
                // Cleared after replay so that a later run for the same owner does not deliver
                // them twice.
                pendingEvents.clear()
            }

            TelemetryDispatcher.assertOnIO("collect:globalEvents")

            supervisorScope {
                receiver.globalEvents.withDebounce(debounceMillis).collect { event ->
                    try {
                        onEvent(event)
                    } catch (e: Exception) {
                        onError(e)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation ends the collection quietly.
        } catch (e: Exception) {
            onError(e)
        }
    }
}
