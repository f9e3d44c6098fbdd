/*
 * Ties one event class's Disconnect collection to an owner's lifecycle through the bus's shared
 * maps. On start it launches a DisconnectCollectionTask on TelemetryDispatcher.IO and records the
 * job per owner and per (class, owner). On stop it cancels the owner's jobs and notes in
 * stoppedObservers every class the owner is subscribed to. On destroy it removes the owner from
 * every registry and cancels what is left.
 */
package live.copilot.client.ui.fragment

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import live.copilot.client.helper.event.TelemetryDispatcher
import live.copilot.client.helper.event.TelemetryEvent

import unnamed.TelemetryEventBus

class DisconnectLifecycleObserver(
    private val bus: TelemetryEventBus,
    private val eventClass: Class<*>,
    private val onEvent: (TelemetryEvent) -> Unit,
    private val flow: MutableSharedFlow<Any>,
    private val debounceMillis: Long,
    private val onError: ((Throwable) -> Unit)?,
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        // Started again: from now on events arrive live, so they are no longer kept as pending.
        bus.stoppedObservers[owner]?.remove(eventClass)
        // A fresh scope with its own SupervisorJob is not tied to the owner, so only the cancels
        // in onStop and onDestroy end the job.
        val job = CoroutineScope(TelemetryDispatcher.IO + SupervisorJob())
            .launch(
                block = DisconnectCollectionTask(
                    bus,
                    eventClass,
                    owner,
                    onEvent,
                    flow,
                    debounceMillis,
                    onError,
                )
            )

        bus.activeJobs.getOrPut(owner) { mutableListOf() }.add(job)
        // Overwrites the job that the previous start stored for this pair.
        bus.classJobs[eventClass to owner] = job
    }

    override fun onStop(owner: LifecycleOwner) {
        bus.activeJobs[owner]?.forEach { it.cancel() }
        bus.activeJobs[owner]?.clear()

        // Remember which event types this owner was subscribed to while stopped
        bus.activeSubscriptions.forEach { (subscribedClass, owners) ->
            if (owner in owners) {
                bus.stoppedObservers.getOrPut(owner) {
                    bus.createConcurrentHashSet()
                }.add(subscribedClass)
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        bus.activeSubscriptions.forEach { (_, owners) -> owners.remove(owner) }
        bus.stoppedObservers.remove(owner)
        // Removing keys through the keys view drops those entries from the map.
        bus.pendingEvents.keys.removeAll(
            DisconnectOwnerMatchFilter(owner)
        )
        bus.classJobs.keys.removeAll(DisconnectOwnerMatchFilter(owner))

        bus.activeJobs.remove(owner)?.forEach {
            it.cancel(CancellationException("Lifecycle destroyed"))
        }
    }
}
