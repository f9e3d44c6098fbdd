/*
 * Replays events stored in the bus's pending map for this class and owner, then collects the live
 * shared flow through type filtering, debounce and a per-event error-catching collector. Pending
 * events are cleared after delivery, so a later collect call does not replay them.
 */
package live.copilot.client.helper.event

import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.supervisorScope

import unnamed.TelemetryEventBus

/**
 * 内部协程收集任务，合并 pending 事件与实时事件流。
 * 使用 supervisorScope 隔离异常，debounce 减少操作次数。
 */
internal class TelemetryCollectionTask(
    private val bus: TelemetryEventBus,
    private val eventClass: Class<*>,
    private val owner: LifecycleOwner,
    private val onEvent: (Any) -> Unit,
    private val flow: MutableSharedFlow<Any>,
    private val debounceMillis: Long,
    private val onError: ((Throwable) -> Unit)?
) {
    /**
     * 启动时先处理并清空 pending 中的旧事件，
     * 随后在 supervisorScope 中采集经过类型过滤与 debounce 的实时流。
     */
    suspend fun collect() {
        try {
            // 1. 处理 pending 事件并清空（粘性事件）
            bus.pendingEvents[eventClass to owner]?.let { events ->
                events.forEach { event ->
                    try {
                        // Entries that are not TelemetryEvent are skipped here but still removed
                        // by the clear below.
                        if (event is TelemetryEvent) {
                            onEvent(event)
                        }
                    } catch (e: Exception) {
                        onError?.invoke(e) ?: TelemetryObserverConfig.onUnhandledException?.invoke(e)
                    }
                }
                events.clear()
            }

            // 2. 在 supervisorScope 中处理实时事件
            TelemetryDispatcher.assertOnIO("collect:${eventClass.simpleName}")
            // Failures that escape the per-event collector leave this scope and reach the catches
            // below; cancellation is swallowed, so collection simply stops.
            supervisorScope {
                FilteredTelemetryFlow(flow)
                    .withDebounce(debounceMillis)
                    .collect(TelemetryCollector(onEvent, onError))
            }
        } catch (e: CancellationException) {
            // Cancellation ends the collection silently
        } catch (e: Exception) {
            // Same fallback as for per-event errors: onError first, otherwise the global
            // unhandled-exception hook.
            onError?.invoke(e) ?: TelemetryObserverConfig.onUnhandledException?.invoke(e)
        }
    }
}
