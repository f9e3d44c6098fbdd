/*
 * Shared fixtures for the Robolectric tests. RecordingWebView keeps every evaluated script,
 * HostActivity gives a fixed container id, and RecordingCallback stores what the library reports.
 * resetCopilot returns the singletons to an empty state between tests. Screen opens Copilot in a
 * fresh activity and exposes the page bridge, the scripts, the loaded HTML and the shown fragment.
 * waitUntil and idleMain let tests wait for work from background threads while still running
 * main-thread tasks.
 */
package live.copilot.client

import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.MutableSharedFlow
import live.copilot.client.helper.CopilotWebViewManager
import live.copilot.client.helper.event.TelemetryBridge
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.TelemetryObserverConfig
import live.copilot.client.ui.CopilotCallback
import live.copilot.client.ui.fragment.CopilotWebViewFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import unnamed.CopilotConfig
import unnamed.CopilotUser
import unnamed.TelemetryEventBus

/** Keeps every script the WebView is given; Robolectric's own shadow keeps the last one only. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Holds every script in the order evaluateJavascript received it.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the parent shadow's own recording working as well.
        super.evaluateJavascript(script, callback)
    }
}

class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity needs an AppCompat theme, and setting it before super.onCreate makes
        // it apply to this activity.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // The content view's id is CONTAINER, the id tests pass to Copilot.open and to fragment
        // transactions.
        setContentView(FrameLayout(this).apply { id = CONTAINER })
    }

    companion object {
        const val CONTAINER = 0x7f0a7f01
    }
}

/**
 * Records each callback from the library so tests can assert on it afterwards.
 */
class RecordingCallback : CopilotCallback {
    val errors = mutableListOf<String>()
    val deepLinks = mutableListOf<String>()
    val telemetry = mutableListOf<TelemetryEvent>()
    var toolbarHidden = false
    override fun onError(error: String) { errors += error }
    override fun onDeepLinkReceived(url: String) { deepLinks += url }
    override fun onReceiveTelemetry(event: TelemetryEvent) { telemetry += event }
    override fun hideToolBar() { toolbarHidden = true }
}

val bus: TelemetryEventBus get() = TelemetryEventBus.getInstance()

/** Puts the library back as a host app finds it, then initializes it with a user. */
fun resetCopilot(initialize: Boolean = true) {
    Copilot.unregisterAllTools()
    Copilot.internalCallbacks = null
    Copilot.copilotCallback = null
    CopilotWebViewManager.getInstance().clearWebView()
    CopilotWebViewManager.clearInstance()
    bus.clearAll()
    TelemetryObserverConfig.onUnhandledException = null
    Copilot::class.java.getDeclaredField("configuration").apply { isAccessible = true }.set(Copilot, null)
    if (initialize) {
        Copilot.initialize(CopilotConfig("tkn-123", user = CopilotUser("u1", "ada@example.com", "Ada", "555", null)))
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Polls every 5 ms for up to 5 s and idles the main looper each time, so main-thread work posted
 * from other threads can run. Timing out throws IllegalStateException through check, and a
 * condition that is already true returns at once.
 */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
        idleMain()
    }
}

/**
 * Reads the subscriptionCount of the bus's private _globalEvents flow through reflection.
 */
@Suppress("UNCHECKED_CAST")
fun globalSubscribers(): Int =
    (TelemetryEventBus::class.java.getDeclaredField("_globalEvents").apply { isAccessible = true }.get(bus) as MutableSharedFlow<Any>)
        .subscriptionCount.value

/** A host activity showing the Copilot screen, with the page's side played through AndroidTelemetry. */
class Screen(val callback: RecordingCallback = RecordingCallback(), open: Screen.() -> Unit = {
    Copilot.open(fragmentManager = activity.supportFragmentManager, containerId = HostActivity.CONTAINER, callback = callback)
}) {
    // controller is declared before init, so the activity exists when open runs. setup moves the
    // activity through create, start and resume.
    val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    val activity: HostActivity get() = controller.get()
    val webView: WebView

    init {
        // open runs with the Screen as receiver, so it can use activity and callback. The WebView
        // is fetched only after the looper has run the transaction.
        open()
        idleMain()
        webView = CopilotWebViewManager.getInstance().getWebView()!!
        // Waits until the Load and Disconnect flows and the global flow have collectors, so events
        // a test sends next are not emitted to nobody.
        waitUntil {
            listOf(TelemetryEvent.WidgetEvent.Load::class.java, TelemetryEvent.CallEvent.Disconnect::class.java)
                .all { bus.getOrCreateFlow(it).subscriptionCount.value > 0 } && globalSubscribers() > 0
        }
    }

    // The bridge is the JavaScript interface registered under the name AndroidTelemetry.
    val page: TelemetryBridge get() = shadowOf(webView).getJavascriptInterface("AndroidTelemetry") as TelemetryBridge
    val scripts: List<String> get() = Shadow.extract<RecordingWebView>(webView).scripts
    val html: String get() = shadowOf(webView).lastLoadDataWithBaseURL.data
    val fragment: Fragment? get() = activity.supportFragmentManager.findFragmentById(HostActivity.CONTAINER)

    /** The page reports widget:load; the screen handles it on the main thread. */
    fun load() {
        // The load counts as handled once a new script has been evaluated after the event.
        val before = scripts.size
        page.onTelemetryEvent("widget:load", "{}")
        waitUntil { scripts.size > before }
    }

    // The screen counts as shown exactly when the container holds a CopilotWebViewFragment.
    val isShown: Boolean get() = fragment is CopilotWebViewFragment
}
