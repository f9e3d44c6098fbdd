/*
 * Robolectric tests of the Copilot screen, with WebViews shadowed by RecordingWebView. Each test
 * opens a Screen, plays the page through its bridge or the shadow's clients, and checks the exact
 * scripts sent, in order. Together they cover how host calls wait for the page's load report, the
 * call modes and how they end, and page permission grants. They also cover the user, context and
 * tool scripts, errors passed to the host, and where links go.
 */
package live.copilot.client

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import live.copilot.client.data.CopilotSchema
import live.copilot.client.data.CopilotSchemaField
import live.copilot.client.data.CopilotTool
import live.copilot.client.data.CopilotToolResult
import live.copilot.client.helper.CopilotWebViewManager
import live.copilot.client.helper.SafeOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import unnamed.CopilotUser

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CopilotPageTest {

    /**
     * A page request with fixed resources that records what grant receives; deny does nothing.
     */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://script.copilot.live/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() {}
    }

    /**
     * Copilot's state is reached through static calls and outlives a test, so it is reset before
     * each one.
     */
    @Before
    fun setUp() = resetCopilot()


    @Test
    fun initialMessageFollowsOpenOnceThePageLoads() {
        // The quote and newline in the message come back escaped as \" and \n in the script, and
        // initialValue "42" travels as value.
        val screen = Screen {
            Copilot.open(fragmentManager = activity.supportFragmentManager, containerId = HostActivity.CONTAINER,
                callback = callback, initialMessage = "Where is \"my\" order?\n", initialValue = "42")
        }
        // Nothing is sent before load.
        assertTrue(screen.scripts.isEmpty())
        screen.load()
        assertEquals(
            listOf("""copilot("event", "open");""", """copilot("event", "sendUserMessage", {message: "Where is \"my\" order?\n", value: "42"});"""),
            screen.scripts
        )
    }

    @Test
    fun callsStartOnceLoadedAndEndOnDisconnect() {
        val call = Screen { Copilot.makeCall(fragmentManager = activity.supportFragmentManager, containerId = HostActivity.CONTAINER, callback = callback) }
        call.load()
        assertEquals(listOf("""copilot("event", "initiateWebCall");"""), call.scripts)
        call.page.onTelemetryEvent("call:disconnect", "{}")
        // A disconnect in call mode takes the screen off.
        waitUntil { !call.isShown }

        // Opened again, the screen reaches a new page and acts on the new mode.
        val video = Screen { Copilot.makeVideoCall(fragmentManager = activity.supportFragmentManager, containerId = HostActivity.CONTAINER, callback = callback) }
        video.load()
        assertEquals(listOf("""copilot("event", "initiateWebVideoCall");"""), video.scripts)

        // The page asks for the microphone and the camera: granted ones pass, the others are requested.
        val app = shadowOf(video.activity.application)
        // RECORD_AUDIO is granted up front, so only CAMERA is missing when the page asks for both.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val request = PageRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        shadowOf(video.webView).webChromeClient.onPermissionRequest(request)
        // Nothing is granted, and only CAMERA is requested, while CAMERA is missing.
        assertNull(request.granted)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(video.activity).lastRequestedPermission.requestedPermissions)
        app.grantPermissions(Manifest.permission.CAMERA)
        // The resume runs requestPagePermissions again, now with nothing missing, so both
        // resources are granted.
        video.controller.pause().resume()
        assertArrayEquals(request.resources, request.granted)
    }

    @Test
    fun userCallsAreQueuedUntilThePageIsReady() {
        val screen = Screen()
        // A null profile picture shows as "" and the extra options as JSON in the users.set script
        // below.
        val bea = CopilotUser("u2", "bea@example.com", "Bea", "1", null, SafeOptions().apply { put("plan", "pro") })
        // Login and logout before load are held; after load they come in order, the login adding a
        // welcome message, and open follows them.
        Copilot.notifyLoginSuccess(bea)
        Copilot.logout()
        assertTrue(screen.scripts.isEmpty())
        screen.load()
        val setUser = """
            copilot.users.set({
                    hostId: "u2",
                    email: "bea@example.com",
                    name: "Bea",
                    phone: "1",
                    profile_pic_url: "",
                    additionalFields: {"plan":"pro"}
                });
        """.trimIndent()
        assertEquals(
            listOf(setUser, """copilot("event", "sendAgentMessage", {value: "Welcome back, Bea! You have successfully logged in."});""",
                "copilot.users.unset();", """copilot("event", "open");"""),
            screen.scripts
        )
        assertNull(Copilot.getUser())

        Copilot.setUser(bea)
        // Once the page is loaded, setUser is evaluated at once.
        assertEquals(setUser, screen.scripts.last())
        shadowOf(screen.webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // The script's callback, answered with "null", must not log the user's email under
        // CopilotWebViewManager.
        assertTrue(ShadowLog.getLogsForTag("CopilotWebViewManager").none { "bea@example.com" in it.msg })
        Copilot.logout()
        assertEquals("copilot.users.unset();", screen.scripts.last())
    }

    @Test
    fun contextIsSetAndUnset() {
        val screen = Screen()
        screen.load()
        Copilot.setContext(SafeOptions().apply { put("page", "cart") })
        Copilot.unSetContext()
        assertEquals(listOf("""copilot.context.set({"page":"cart"});""", "copilot.context.unset();"), screen.scripts.takeLast(2))
    }

    @Test
    fun toolsReachThePageWhenReadyAndAreRemoved() {
        val schema = CopilotSchema(properties = mapOf("id" to CopilotSchemaField("string", "Order id")), required = listOf("id"))
        // One tool has a 5000 ms timeout and a schema, the other has defaults; both go out in a
        // single tools.add script.
        Copilot.registerTool(CopilotTool("lookup", "Finds an order", 5000, schema) { CopilotToolResult(true, "ok") })
        Copilot.registerTools(listOf(CopilotTool("ping", "Pings") { CopilotToolResult(true, "pong") }))
        val screen = Screen()
        screen.load()
        // Registered tools are sent in the first script after load, before open.
        val add = screen.scripts.first()
        assertTrue(add.startsWith("copilot.tools.add([\n{\n  name: \"lookup\",\n  description: \"Finds an order\",\n  timeout: 5000,\n"))
        assertTrue(add.contains("""parameters: {"type":"object","properties":{"id":{"type":"string","description":"Order id"}},"required":["id"]},"""))
        // The page calls a tool back through window.AndroidTelemetry.callTool with its params as
        // JSON, or {} when there are none.
        assertTrue(add.contains("window.AndroidTelemetry.callTool(\"ping\", JSON.stringify(param || {}))"))
        assertEquals("""copilot("event", "open");""", screen.scripts.last())

        Copilot.unregisterTool("lookup")
        assertEquals("""["lookup"].forEach(name => copilot.tools.remove(name));""", screen.scripts.last())
        // A name that was never registered still goes into the remove script.
        Copilot.unregisterTools(listOf("ping", "gone"))
        assertEquals("""["ping","gone"].forEach(name => copilot.tools.remove(name));""", screen.scripts.last())
        assertNull(Copilot.getTool("ping"))
        Copilot.registerTool(CopilotTool("again", "Again") { CopilotToolResult(true, "") })
        // Removing all tools sends one removeAll script and leaves the registry empty.
        Copilot.unregisterAllTools()
        assertEquals("copilot.tools.removeAll();", screen.scripts.last())
        assertTrue(Copilot.getAllTools().isEmpty())
    }

    @Test
    fun errorsReachTheHost() {
        val screen = Screen()
        // An error the page reports and a failed resource load both reach the host, the latter
        // prefixed with "WebView Error: ".
        screen.page.onErrorReceived("Script failed to load.")
        shadowOf(screen.webView).webViewClient.onReceivedError(screen.webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://script.copilot.live/v1/copilot.min.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(listOf("Script failed to load.", "WebView Error: net::ERR_NAME_NOT_RESOLVED"), screen.callback.errors)

        // A second host with no active network: opening reports the connection error and leaves no
        // WebView.
        val offline = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        shadowOf(offline.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Cleared first so that the first screen's WebView does not count for the null check
        // below.
        CopilotWebViewManager.getInstance().clearWebView()
        val callback = RecordingCallback()
        Copilot.open(fragmentManager = offline.supportFragmentManager, containerId = HostActivity.CONTAINER, callback = callback)
        idleMain()
        assertEquals(listOf("Check your internet connection and try again"), callback.errors)
        assertNull(CopilotWebViewManager.getInstance().getWebView())
    }

    @Test
    fun linksUnderTheSiteOpenAViewerAndOthersGoToTheHost() {
        val screen = Screen()
        val client = shadowOf(screen.webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "https://www.copilot.live/pricing"))
        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.copilot.live/pricing", intent.dataString)

        // A custom-scheme URL is taken over and handed to the host as a deep link.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "myapp://orders/42"))
        assertEquals(listOf("myapp://orders/42"), screen.callback.deepLinks)
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, ""))
    }
}
