package unnamed

import kotlinx.coroutines.flow.FlowCollector

class EventClassFilterCollector<T>(
    private val eventClass: Class<T>,
    private val downstream: FlowCollector<T>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // T is erased here, so its class is checked instead: nulls and other types are left out.
        if (eventClass.isInstance(value)) downstream.emit(eventClass.cast(value))
    }
}
