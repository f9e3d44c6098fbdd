/*
 * Wraps a nullable source flow and re-emits only values that are TelemetryEvent instances; nulls
 * and other types are dropped and never reach the downstream collector.
 */
package live.copilot.client.helper.event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 预过滤 Flow，在进入 collect 前验证事件类型是否为 TelemetryEvent。
 */
internal class FilteredTelemetryFlow<T>(
    private val source: Flow<T?>
) : Flow<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect { event ->
            if (event is TelemetryEvent) {
                collector.emit(event as T)
            }
        }
    }
}
