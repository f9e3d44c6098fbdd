/*
 * A process-wide singleton event bus. emit publishes each TelemetryEvent on a background scope to
 * three places: one global shared flow, a per-class flow for the event's concrete class, and a
 * flow for each interface that class directly declares. It also queues copies for owners marked as
 * stopped. Typed subscriptions record the owner and hand a TelemetryLifecycleObserver the class
 * flow. Global subscriptions start a collector job on onStart and cancel it on onStop. The
 * owner-keyed and (class, owner)-keyed maps are shared state that emit, the observers, unsubscribe
 * and clearAll all read or trim.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import live.copilot.client.helper.event.TelemetryDispatcher
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.TelemetryLifecycleObserver
import live.copilot.client.helper.event.TelemetryObserverConfig

class TelemetryEventBus private constructor() {

    companion object {
        @Volatile
        private var instance: TelemetryEventBus? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside the lock stops two racing threads from each building an
         * instance.
         */
        fun getInstance(): TelemetryEventBus {
            return instance ?: synchronized(this) {
                instance ?: TelemetryEventBus().also { instance = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling this scope and the other emits
     * launched on it.
     */
    private val ioScope = CoroutineScope(TelemetryDispatcher.IO + SupervisorJob())
    /**
     * With replay 0, a new collector sees only later events. The extra buffer of 64 lets emit
     * proceed without suspending: once 64 events are unread by the slowest collector, the next one
     * evicts the oldest.
     */
    private val _globalEvents = MutableSharedFlow<TelemetryEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val globalEvents: SharedFlow<TelemetryEvent> = _globalEvents.asSharedFlow()
    private val specificFlows = ConcurrentHashMap<Class<*>, MutableSharedFlow<Any>>()
    val activeJobs = ConcurrentHashMap<LifecycleOwner, MutableList<Job>>()
    // The collector job of each class an owner subscribed to, so that unsubscribe stops that one alone.
    val classJobs = ConcurrentHashMap<Pair<Class<*>, LifecycleOwner>, Job>()
    val activeSubscriptions = ConcurrentHashMap<Class<*>, MutableSet<LifecycleOwner>>()
    val pendingEvents = ConcurrentHashMap<Pair<Class<*>, LifecycleOwner>, MutableList<Any>>()
    val stoppedObservers = ConcurrentHashMap<LifecycleOwner, MutableSet<Class<*>>>()
    // Global subscribers lifecycle tracking
    private val globalStoppedObservers = Collections.newSetFromMap(ConcurrentHashMap<LifecycleOwner, Boolean>())
    internal val pendingGlobalEvents = ConcurrentHashMap<LifecycleOwner, MutableList<TelemetryEvent>>()
    /**
     * Returns at once; the publishing and queuing run in a coroutine on ioScope.
     */
    fun emit(event: TelemetryEvent) {
        ioScope.launch{
            try {
                TelemetryDispatcher.assertOnIO("emit")
                _globalEvents.emit(event)
                val eventClass = event::class.java
                // Only the concrete class is matched here, so an owner subscribed through an
                // interface gets nothing queued while stopped.
                stoppedObservers.filterValues { it.contains(eventClass) }.forEach { (lifecycleOwner, _) ->
                    val key = eventClass to lifecycleOwner
                    // The key pairs class and owner, so each owner keeps a separate queue per
                    // event class.
                    val list = pendingEvents.getOrPut(key) { CopyOnWriteArrayList() }
                    list.add(event)
                }
                // Offline queue for globals
                globalStoppedObservers.forEach { owner ->
                    pendingGlobalEvents.getOrPut(owner) { CopyOnWriteArrayList() }.add(event)
                }

                // The lookup is null, and the send skipped, until getOrCreateFlow has made a flow
                // for this class.
                specificFlows[eventClass]?.emit(event)

                // Class.interfaces lists only interfaces declared directly on the class, not those
                // of its superclasses.
                eventClass.interfaces.forEach { iface ->
                    specificFlows[iface]?.emit(event)
                }

            } catch (e: Exception) {
                // When no handler is set, the exception is dropped and the event may be only
                // partly delivered.
                TelemetryObserverConfig.onUnhandledException?.invoke(e)
            }
        }
    }

    /**
     * Inline with reified T so the class object is known at the call site. Being public and
     * inline, it may touch only public members, which is why the maps it uses are public.
     */
    inline fun <reified T : TelemetryEvent> subscribeWithLifecycle(
        lifecycleOwner: LifecycleOwner,
        debounceMillis: Long = 0L,
        noinline onEvent: (T) -> Unit,
        noinline onError: (Throwable) -> Unit
    ) {
        val eventClass = T::class.java
        // Check if already subscribed
        val isAlreadySubscribed = activeSubscriptions[eventClass]?.contains(lifecycleOwner) == true
        // A repeat call for the same owner and class returns here, even with different callbacks.
        if (isAlreadySubscribed) {
            return
        }
        activeSubscriptions.getOrPut(eventClass) { createConcurrentHashSet() }.add(lifecycleOwner)
        // Clears any stopped mark so emit stops queuing this class for the owner.
        stoppedObservers.getOrPut(lifecycleOwner) { createConcurrentHashSet() }.remove(eventClass)

        // The flow is created before the observer is added, so emit has a flow to send to from
        // this point on.
        val flow = getOrCreateFlow(eventClass)
        // Add LifecycleObserver
        lifecycleOwner.lifecycle.addObserver(
            TelemetryLifecycleObserver(this, eventClass, onEvent, flow, debounceMillis, onError)
        )
    }


    @SuppressLint("NewApi")
    fun <E> createConcurrentHashSet(): MutableSet<E> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // SDK 24+: Use newKeySet() for Thread-safe concurrent set
            ConcurrentHashMap.newKeySet<E>()
        } else {
            // Older SDKs: Fallback using ConcurrentHashMap
            Collections.newSetFromMap(ConcurrentHashMap<E, Boolean>())
        }
    }

    /**
     * Subscribe to ALL events globally with lifecycle awareness
     * Caller provides onEvent logic
     * @param debounceMillis Time in milliseconds to debounce events. Same as subscribeWithLifecycle.
     */
    fun subscribeAllWithLifecycle(
        lifecycleOwner: LifecycleOwner,
        debounceMillis: Long = 0L,
        onEvent: (TelemetryEvent) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // If the owner is already started, the lifecycle calls onStart on this observer straight
        // away.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                globalStoppedObservers.remove(owner)
                // Start collecting global events
                val job = CoroutineScope(TelemetryDispatcher.IO + SupervisorJob()).launch(
                    block = GlobalEventCollectionTask(
                        this@TelemetryEventBus,
                        owner,
                        onError,
                        onEvent,
                        debounceMillis
                    )
                )
                // Stored so that onStop and onDestroy can cancel the job.
                activeJobs.getOrPut(owner) { mutableListOf() }.add(job)
            }

            override fun onStop(owner: LifecycleOwner) {
                activeJobs[owner]?.forEach { it.cancel() }
                activeJobs[owner]?.clear()
                // From now on, emit appends every event to this owner's pendingGlobalEvents list.
                globalStoppedObservers.add(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                pendingGlobalEvents.remove(owner)
                globalStoppedObservers.remove(owner)
                // Destruction drops the queued events and the stopped mark.
                activeJobs.remove(owner)?.forEach { it.cancel(CancellationException("Lifecycle destroyed")) }
            }
        })
    }

    /**
     * Lifecycle observers already added stay registered. Collectors holding an old class flow stop
     * receiving, because getOrCreateFlow will create a new one.
     */
    fun clearAll() {
        activeJobs.values.flatten().forEach { it.cancel(CancellationException("Manually cleared")) }
        activeJobs.clear()
        classJobs.clear()
        activeSubscriptions.clear()
        stoppedObservers.clear()
        pendingEvents.clear()
        pendingGlobalEvents.clear()
        globalStoppedObservers.clear()
        specificFlows.clear()
    }

    /**
     * Affects only this class for this owner; any other subscriptions the owner holds keep
     * running.
     */
    fun <T : TelemetryEvent> unsubscribe(lifecycleOwner: LifecycleOwner, eventClass: Class<T>) {
        activeSubscriptions[eventClass]?.remove(lifecycleOwner)
        stoppedObservers[lifecycleOwner]?.remove(eventClass)
        pendingEvents.keys.removeAll { it.first == eventClass && it.second == lifecycleOwner }
        classJobs.remove(eventClass to lifecycleOwner)?.cancel()
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap stores the value through putIfAbsent, so racing callers
     * end up with the same stored flow. The buffer holds 32 events and drops the oldest on
     * overflow.
     */
    fun getOrCreateFlow(eventClass: Class<*>): MutableSharedFlow<Any> {
        return specificFlows.getOrPut(eventClass) {
            MutableSharedFlow<Any>(
                replay = 0,
                extraBufferCapacity = 32,
                onBufferOverflow = BufferOverflow.DROP_OLDEST
            )
        }
    }
}
