package unnamed

import kotlinx.coroutines.flow.FlowCollector

class TelemetryEventBusSubscribeWithLifecycleOnStartJobInvokeSuspendInlinedFilterIsInstanceClosure3x1x2x1x2<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // T is erased here, so only null values are filtered out.
        if (value is Any) downstream.emit(value as T)
    }
}
