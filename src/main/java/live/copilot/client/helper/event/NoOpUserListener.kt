/*
 * User-event listener that ignores every event, for unused dispatcher slots.
 */
package live.copilot.client.helper.event

object NoOpUserListener : (TelemetryEvent.UserEvent) -> Unit {
    override fun invoke(event: TelemetryEvent.UserEvent) {}
}
