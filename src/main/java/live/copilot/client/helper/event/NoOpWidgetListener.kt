/*
 * Widget-event listener that ignores every event, for unused dispatcher slots.
 */
package live.copilot.client.helper.event

object NoOpWidgetListener : (TelemetryEvent.WidgetEvent) -> Unit {
    override fun invoke(event: TelemetryEvent.WidgetEvent) {}
}
