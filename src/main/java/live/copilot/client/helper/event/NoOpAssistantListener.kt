/*
 * Assistant-event listener that ignores every event, for unused dispatcher slots.
 */
package live.copilot.client.helper.event

object NoOpAssistantListener : (TelemetryEvent.AssistantEvent) -> Unit {
    override fun invoke(event: TelemetryEvent.AssistantEvent) {}
}
