/*
 * Runs ExampleHostActivity under Robolectric and acts as the page. It takes the WebView held by
 * CopilotWebViewManager and prints the script URL found in the loaded HTML. It then calls the
 * page's AndroidTelemetry bridge directly to report widget:load, call order_status and send a user
 * message. PrintingWebView prints each script sent to the page, and waitUntil keeps running
 * main-thread work until host.received shows that each event arrived.
 */
package live.copilot.client.example

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import live.copilot.client.helper.CopilotWebViewManager
import live.copilot.client.helper.event.TelemetryBridge
import live.copilot.client.helper.event.TelemetryEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import unnamed.TelemetryEventBus

/**
 * Runs the example host under Robolectric (mvn -Pexample test). No JavaScript runs here, so this
 * plays the page's part through the WebView's AndroidTelemetry object and prints what the page was sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ExampleRun.PrintingWebView::class])
class ExampleRun {

    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            println("page was sent:\n$script")
            super.evaluateJavascript(script, callback)
        }
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so posted main-thread
     * work runs; past the deadline, check throws IllegalStateException.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "the example timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // Runs the pending fragment transaction so the WebView exists before getWebView()!!.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = CopilotWebViewManager.getInstance().getWebView()!!
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        println("page loads the script " + Regex("https://[^\"]*copilot\\.min\\.js[^\"]*").find(html)!!.value)

        val page = shadowOf(webView).getJavascriptInterface("AndroidTelemetry") as TelemetryBridge
        // Waits until something collects the Load flow, so widget:load is not reported before the
        // fragment listens.
        waitUntil { TelemetryEventBus.getInstance().getOrCreateFlow(TelemetryEvent.WidgetEvent.Load::class.java).subscriptionCount.value > 0 }
        Thread.sleep(200)
        println("page reports widget:load")
        page.onTelemetryEvent("widget:load", "{}")
        waitUntil { host.received.any { it.startsWith("telemetry widget:load") } }

        println("page calls order_status: " + page.callTool("order_status", """{"orderId":"A-17"}"""))
        page.onTelemetryEvent("user:message", """{"text":"Where is my order?"}""")
        waitUntil { host.received.any { it.startsWith("telemetry user:message") } }
    }
}
