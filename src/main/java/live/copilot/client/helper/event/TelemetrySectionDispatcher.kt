/*
 * Routes each telemetry event to one of six callbacks according to its concrete subtype, so a
 * caller can register one function that covers every section. The no-op listener objects can fill
 * any slot the caller does not need.
 */
package live.copilot.client.helper.event

class TelemetrySectionDispatcher(
    private val onWidget:     (TelemetryEvent.WidgetEvent)    -> Unit,
    private val onUser:       (TelemetryEvent.UserEvent)      -> Unit,
    private val onAssistant:  (TelemetryEvent.AssistantEvent) -> Unit,
    private val onCall:       (TelemetryEvent.CallEvent)      -> Unit,
    private val onCtaClick:   (TelemetryEvent.CtaClick)       -> Unit,
    private val onOther:      (TelemetryEvent.Other)          -> Unit,
) : (TelemetryEvent) -> Unit {

    override fun invoke(event: TelemetryEvent) {
        // This when is a statement, so an event that matches none of the six subtypes falls
        // through and is dropped silently.
        when (event) {
            is TelemetryEvent.WidgetEvent    -> onWidget(event)
            is TelemetryEvent.UserEvent      -> onUser(event)
            is TelemetryEvent.AssistantEvent -> onAssistant(event)
            is TelemetryEvent.CallEvent      -> onCall(event)
            is TelemetryEvent.CtaClick       -> onCtaClick(event)
            is TelemetryEvent.Other          -> onOther(event)
        }
    }
}
