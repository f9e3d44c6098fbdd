/*
 * Call-event listener that ignores every event, for unused dispatcher slots.
 */
package live.copilot.client.helper.event

object NoOpCallListener : (TelemetryEvent.CallEvent) -> Unit {
    override fun invoke(event: TelemetryEvent.CallEvent) {}
}
