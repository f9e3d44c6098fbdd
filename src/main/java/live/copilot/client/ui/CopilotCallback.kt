/*
 * Declares the callbacks a host receives for errors, deep links, telemetry events and toolbar
 * hiding.
 */
package live.copilot.client.ui

import live.copilot.client.helper.event.TelemetryEvent

interface CopilotCallback {
    fun onError(error: String)
    fun onDeepLinkReceived(url: String)
    fun onReceiveTelemetry(event: TelemetryEvent)
    fun hideToolBar()
}
