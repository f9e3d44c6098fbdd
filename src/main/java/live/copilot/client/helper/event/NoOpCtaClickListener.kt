/*
 * CTA-click listener that ignores every event, for unused dispatcher slots.
 */
package live.copilot.client.helper.event

object NoOpCtaClickListener : (TelemetryEvent.CtaClick) -> Unit {
    override fun invoke(event: TelemetryEvent.CtaClick) {}
}
