/*
 * A coroutine block that delivers Disconnect events to one owner. It first replays what
 * pendingEvents holds under (eventClass, owner), then collects the shared flow live, keeping only
 * Disconnect events and debouncing them. DisconnectLifecycleObserver launches it on each start.
 * Failures go to handleError, while cancellation ends it without a report.
 */
package live.copilot.client.ui.fragment

import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import live.copilot.client.helper.event.TelemetryDispatcher
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.TelemetryObserverConfig
import live.copilot.client.helper.event.withDebounce
import unnamed.TelemetryEventBus

class DisconnectCollectionTask(
    private val bus: TelemetryEventBus,
    private val eventClass: Class<*>,
    private val owner: LifecycleOwner,
    private val onEvent: (TelemetryEvent) -> Unit,
    private val flow: MutableSharedFlow<Any>,
    private val debounceMillis: Long,
    private val onError: ((Throwable) -> Unit)?,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // 1. Handle Replay of PENDING events
            bus.pendingEvents[eventClass to owner]?.let { list ->
                list.forEach { pendingEvent ->
                    try {
                        // Only Disconnect events are delivered; any other pending type under this
                        // key is skipped and then cleared with the rest.
                        when (pendingEvent) {
                            is TelemetryEvent.CallEvent.Disconnect -> onEvent(pendingEvent)
                        }
                    } catch (e: Exception) {
                        handleError(e)
                    }
                }
                // Cleared so that the next start does not replay the same events.
                list.clear() // Remove after replay
            }

            // 2. Launch LIVE collection
            TelemetryDispatcher.assertOnIO("collect:${eventClass.simpleName}")
            supervisorScope {
                flow
                    .filterIsInstance<TelemetryEvent.CallEvent.Disconnect>()
                    .withDebounce(debounceMillis).collect { event ->
                        try {
                            onEvent(event)
                        } catch (e: Exception) {
                            handleError(e)
                        }
                    }
            }
        } catch (e: CancellationException) {
            // Cancellation ends the observation silently
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /**
     * onError is used when given, else TelemetryObserverConfig.onUnhandledException; if both are
     * null the error is dropped.
     */
    private fun handleError(e: Throwable) {
        (onError ?: TelemetryObserverConfig.onUnhandledException)?.invoke(e)
    }
}
