/*
 * Lets a lifecycle owner subscribe to events on the shared TelemetryEventBus in three ways: by one
 * event type, for all events, or with all events split into per-section callbacks.
 * observeTelemetry records the owner in the bus's subscription maps, then hands the bus flow to a
 * TelemetryLifecycleObserver. The other two delegate to the bus's lifecycle-aware subscription.
 * Small Flow, Gson and concurrent-set helpers support this.
 */
package live.copilot.client.helper.event

import android.annotation.SuppressLint
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import unnamed.TelemetryEventBus

/**
 * A zero or negative delay returns the flow unchanged, so debounce applies only to positive
 * values; 300 gives debounce(300).
 */
fun <T> Flow<T>.withDebounce(debounceMillis: Long): Flow<T> =
    if (debounceMillis > 0L) this.debounce(debounceMillis) else this

/**
 * The anonymous TypeToken subclass keeps the reified generic type, so a target such as List<Foo>
 * keeps its element type when parsed.
 */
inline fun <reified T> Gson.fromJson(json: String): T =
    this.fromJson(json, object : TypeToken<T>() {}.type)

inline fun <reified T : TelemetryEvent> LifecycleOwner.observeTelemetry(
    debounceMillis: Long = 0L,
    noinline onError: ((Throwable) -> Unit)? = null,
    noinline onEvent: (T) -> Unit
) {
    val bus = TelemetryEventBus.getInstance()
    val eventClass = T::class.java

    // Already subscribed for this event type: its observer is attached, even while no job runs
    if (bus.activeSubscriptions[eventClass]?.contains(this) == true) {
        return
    }

    bus.activeSubscriptions.getOrPut(eventClass) { bus.createConcurrentHashSet() }.add(this)
    // Removing the type from stoppedObservers marks it as live again for this owner.
    bus.stoppedObservers.getOrPut(this) { bus.createConcurrentHashSet() }.remove(eventClass)

    val flow = bus.getOrCreateFlow(eventClass)

    lifecycle.addObserver(
        TelemetryLifecycleObserver(
            bus = bus,
            eventClass = eventClass,
            onEvent = onEvent,
            flow = flow,
            debounceMillis = debounceMillis,
            onError = onError
        )
    )
}

fun LifecycleOwner.observeAllTelemetry(
    debounceMillis: Long = 0L,
    onError: ((Throwable) -> Unit)? = null,
    onEvent: (TelemetryEvent) -> Unit
) {
    TelemetryEventBus.getInstance().subscribeAllWithLifecycle(
        this,
        debounceMillis,
        onEvent,
        { throwable ->
            when {
                // The caller's handler wins; otherwise the global handler gets the error if one is
                // set, and with neither the error is dropped.
                onError != null -> onError(throwable)
                else -> TelemetryObserverConfig.onUnhandledException?.invoke(throwable)
            }
        }
    )
}

fun LifecycleOwner.observeTelemetrySection(
    debounceMillis: Long = 0L,
    onWidget: (TelemetryEvent.WidgetEvent) -> Unit = { },
    onUser: (TelemetryEvent.UserEvent) -> Unit = { },
    onCall: (TelemetryEvent.CallEvent) -> Unit = { },
    onAssistant: (TelemetryEvent.AssistantEvent) -> Unit = { },
    onCtaClick: (TelemetryEvent.CtaClick) -> Unit = { },
    onOther: (TelemetryEvent.Other) -> Unit = { },
    onError: ((Throwable) -> Unit)? = null
) {
    observeAllTelemetry(
        debounceMillis = debounceMillis,
        onError = onError,
        onEvent = { event ->
            when (event) {
                is TelemetryEvent.WidgetEvent -> onWidget(event)
                is TelemetryEvent.UserEvent -> onUser(event)
                is TelemetryEvent.AssistantEvent -> onAssistant(event)
                is TelemetryEvent.CallEvent -> onCall(event)
                is TelemetryEvent.CtaClick -> onCtaClick(event)
                is TelemetryEvent.Other -> onOther(event)
            }
        }
    )
}

@SuppressLint("NewApi")
fun <E> createConcurrentHashSetPublic(): Set<E> {
    // newKeySet needs API 24, so older devices wrap a ConcurrentHashMap as a set instead; this is
    // why the NewApi lint is suppressed.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        ConcurrentHashMap.newKeySet<E>()
    } else {
        Collections.newSetFromMap(ConcurrentHashMap<E, Boolean>())
    }
}
