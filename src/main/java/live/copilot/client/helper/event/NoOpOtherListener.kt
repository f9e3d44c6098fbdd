/*
 * Listener for other events that ignores every event, for unused dispatcher slots.
 */
package live.copilot.client.helper.event

object NoOpOtherListener : (TelemetryEvent.Other) -> Unit {
    override fun invoke(event: TelemetryEvent.Other) {}
}
