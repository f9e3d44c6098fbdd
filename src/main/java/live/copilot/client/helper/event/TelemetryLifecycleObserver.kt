/*
 * Ties event-bus collection to an Android lifecycle owner. Each start launches a collector
 * coroutine in a fresh scope and records its job under the owner in the bus. Each stop cancels
 * those jobs and notes which event classes the owner was subscribed to. Destroy removes the owner
 * from every bus map and cancels any jobs left.
 */
package live.copilot.client.helper.event

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import unnamed.TelemetryEventBus

class TelemetryLifecycleObserver<T>(
    private val bus: TelemetryEventBus,
    private val eventClass: Class<*>,
    private val onEvent: (T) -> Unit,
    private val flow: MutableSharedFlow<Any>,
    private val debounceMillis: Long,
    private val onError: ((Throwable) -> Unit)?,
) : DefaultLifecycleObserver {
    @Suppress("UNCHECKED_CAST")
    override fun onStart(owner: LifecycleOwner) {
        // Started again: from now on events arrive live, so they are no longer kept as pending.
        bus.stoppedObservers[owner]?.remove(eventClass)
        val scope = CoroutineScope(TelemetryDispatcher.IO + SupervisorJob())
        val job = scope.launch { TelemetryCollectionTask(bus, eventClass, owner, onEvent as (Any) -> Unit, flow, debounceMillis, onError).collect() }
        // Jobs are kept per owner so that onStop and onDestroy can cancel every collector started
        // for it.
        bus.activeJobs.getOrPut(owner) { mutableListOf() }.add(job)
        bus.classJobs[eventClass to owner] = job
    }

    override fun onStop(owner: LifecycleOwner) {
        bus.activeJobs[owner]?.forEach { it.cancel() }
        // Clearing after cancelling leaves an empty list in the map, so the next onStart appends
        // to it instead of creating a new one.
        bus.activeJobs[owner]?.clear()
        // Remember the event classes this owner was subscribed to while it is stopped
        bus.activeSubscriptions.forEach { (cls, owners) ->
            if (owners.contains(owner)) {
                bus.stoppedObservers.getOrPut(owner) { bus.createConcurrentHashSet() }.add(cls)
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        bus.activeSubscriptions.values.forEach { owners -> owners.remove(owner) }
        bus.stoppedObservers.remove(owner)
        bus.pendingEvents.keys.removeAll(OwnerMatchFilter(owner))
        bus.classJobs.keys.removeAll(OwnerMatchFilter(owner))
        // The job list is removed and cancelled last, with a named cause, after the owner has been
        // dropped from the subscription, stopped and pending maps.
        bus.activeJobs.remove(owner)?.forEach { it.cancel(CancellationException("Lifecycle destroyed")) }
    }
}
