/*
 * Hosts one shared WebView that loads an inline HTML page, which starts a remote chat script, and
 * passes native events to that script as JavaScript. setWebView creates the WebView once and loads
 * the page. Until markScriptReady runs, each event that injectJSEvent formats is queued as a
 * script string. After that the queue is run in order, then the frontend tools are sent. The queue
 * and the scriptReady flag are shared state, and clearWebView resets both along with destroying
 * the view. The page reports errors and telemetry back through a JavaScript bridge.
 */
package live.copilot.client.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.core.net.toUri

import com.google.gson.Gson

import java.lang.ref.WeakReference

import live.copilot.client.Copilot
import live.copilot.client.data.CopilotEvent
import live.copilot.client.helper.event.TelemetryBridge

/**
 * Manages the WebView for the Copilot chat interface.
 */
class CopilotWebViewManager private constructor() {

    /**
     * Used twice: as the prefix of the script src and as the base URL of the loaded HTML, so the
     * page runs under this origin.
     */
    private val baseURl = "https://script.copilot.live/v1/"
    /**
     * Held weakly, so getWebView can return null even without clearWebView; setWebView builds a
     * new view whenever the reference is empty.
     */
    private var webView: WeakReference<WebView>? = null

    /**
     * Gates injectJSEvent: while false, scripts are queued instead of run; clearWebView sets it
     * back to false.
     */
    private var scriptReady = false
    /**
     * Formatted JS strings waiting for readiness; every read and write locks on this list.
     */
    private val eventQueue = mutableListOf<String>()

    /**
     * Ordering matters: queued events are replayed first, and the tools event is added afterwards,
     * so it runs at once instead of being queued.
     */
    fun markScriptReady() {
        scriptReady = true
        flushIfReady()
        injectFrontendTools()
    }

    private fun flushIfReady() {
        if (scriptReady) synchronized(eventQueue) {
            eventQueue.forEach { runScript(it) }
            eventQueue.clear()
        }
    }

    private val defaultOptions = mapOf(
        "showTitleBar" to false,
        "platform" to "android",
        "instanceType" to "mobile",
        "minimized" to false
    )

    /**
     * Built once per instance. Map plus lets the right side win, so a user option minimized=true
     * overrides the default false. Later option changes apply only after clearInstance and a fresh
     * getInstance.
     */
    private val config: String = run {
        val finalOptions = (Copilot.getOption()?.let { defaultOptions + it } ?: defaultOptions)
        val gson = Gson()
        gson.toJson(finalOptions)
    }


    /**
     * The inline loader defines a stub copilot function that pushes its arguments onto copilot.q.
     * This lets the init call below run before the async script arrives. The init callback then
     * forwards error and telemetry events to the AndroidTelemetry bridge.
     */
    private fun getHtmlData(): String {
        return """
        <!DOCTYPE html>
        <html lang="en">

        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <script type="application/javascript">
            (function (w, d, s, o, f, js, fjs) { 
                w[o] = w[o] || function () { 
                    (w[o].q = w[o].q || []).push(arguments); 
                }; 
                (js = d.createElement(s)), (fjs = d.getElementsByTagName(s)[0]); 
                js.id = o; 
                js.src = f; 
                js.async = 1; 
                js.referrerPolicy = "origin";
                js.onerror = function () {
                        window.AndroidTelemetry?.onErrorReceived?.("Script failed to load.");
                    };
                fjs.parentNode.insertBefore(js, fjs); 
            })(window, document, "script", "copilot", "${baseURl}copilot.min.js?tkn=${Copilot.getToken()}");
            
            copilot("init", $config, function () {
                
                copilot.on("error", (err) => {
                    window.AndroidTelemetry.onErrorReceived(err);
                });
                
                copilot.on("telemetry", (event) => {
                    window.AndroidTelemetry.onTelemetryEvent(event.type, JSON.stringify(event.parameters || {}));
                });
               
            });
        </script>
        </head>
        <body>
        </body>
        </html>
        """.trimIndent();
    }

    fun getWebView(): WebView? {
        return webView?.get()
    }

    /**
     * With no network, it reports through the callback and creates nothing. An existing live view
     * is reused as is, so the page is not reloaded.
     */
    fun setWebView(context: Context) {
        if (!Utils.isNetworkAvailable(context)) {
            Copilot.copilotCallback?.onError("Check your internet connection and try again")
            return
        }

        if (webView?.get() == null) {
            // The application context keeps the WebView from holding an Activity, while the intent
            // below still uses the passed context.
            val newWebView = WebView(context.applicationContext)

            setupWebViewSettings(newWebView)

            newWebView.webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    webView?.get()?.loadUrl("javascript:(function () { window.__isWebView = true; window.__application = 'android'; })()")
                }

                // Every non-empty URL is consumed, so the WebView never navigates away from the
                // chat page. URLs under COPILOT_WEB_URL open externally, and all others go to the
                // callback as deep links.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url.isNullOrEmpty()) {
                        return false
                    }
                    if (url.startsWith(AppConstants.COPILOT_WEB_URL)) {
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                        context.startActivity(intent)
                    } else {
                        Copilot.copilotCallback?.onDeepLinkReceived(url)
                    }
                    return true
                }

                // This overload is only invoked on API 23 and later, so older devices get no error
                // callback from here.
                @RequiresApi(Build.VERSION_CODES.M)
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    Copilot.copilotCallback?.onError("WebView Error: ${error?.description}")
                }
            }

            // The name must match window.AndroidTelemetry used in the HTML, or error and telemetry
            // calls fail in JS.
            newWebView.addJavascriptInterface(TelemetryBridge(), "AndroidTelemetry")

            newWebView.loadDataWithBaseURL(
                baseURl,
                getHtmlData(),
                "text/html",
                "UTF-8",
                "about:blank"
            )

            webView = WeakReference(newWebView)
        }
    }

    /**
     * Sends nothing when no user is set; missing fields become empty strings, and additionalFields
     * passes through unchanged.
     */
    internal fun injectUserData() {
        val copilotUser = Copilot.getUser() ?: return
        val userIdentifier = copilotUser.userIdentifier ?: ""
        val fullName = copilotUser.fullName ?: ""
        val emailAddress = copilotUser.emailAddress ?: ""
        val phoneNumber = copilotUser.phoneNumber ?: ""
        val profilePicURL = copilotUser.profilePicURL ?: ""
        val fields = copilotUser.additionalFields

        injectJSEvent(
            CopilotEvent.SetUser(
                userIdentifier,
                fullName,
                emailAddress,
                phoneNumber,
                profilePicURL,
                fields
            )
        )
    }

    internal fun injectUnsetUser() {
        injectJSEvent(CopilotEvent.UnsetUser)
    }

    internal fun injectUnsetContext() {
        injectJSEvent(CopilotEvent.UnsetContext)
    }

    internal fun injectClose() {
        injectJSEvent(CopilotEvent.Close)
    }

    internal fun injectSetContext(context: SafeOptions) {
        injectJSEvent(CopilotEvent.SetContext(context))
    }

    /**
     * Besides destroying the view, it drops any queued events and clears readiness. A later
     * setWebView therefore starts gated again and needs markScriptReady once more.
     */
    fun clearWebView() {
        webView?.get()?.apply {
            stopLoading()
            clearHistory()
            clearCache(true)
            removeAllViews()
            webViewClient = WebViewClient()
            webChromeClient = null
            destroy()
        }
        webView = null
        scriptReady = false
        synchronized(eventQueue) { eventQueue.clear() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewSettings(webView: WebView) {
        webView.settings.apply {
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            mediaPlaybackRequiresUserGesture = false
        }
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    /**
     * The readiness check and the queue add share one lock, so an event can't slip between a flush
     * and the flag change, and the call order is kept. A null from the formatter drops the event.
     */
    internal fun injectJSEvent(event: CopilotEvent) {
        val jsCode = CopilotJSEventFormatter.format(event) ?: return
        synchronized(eventQueue) { if (scriptReady) runScript(jsCode) else eventQueue.add(jsCode) }
    }

    /**
     * No event is sent when no tools are registered.
     */
    internal fun injectFrontendTools() {
        val tools = Copilot.getAllTools()
        if (tools.isEmpty()) return
        injectJSEvent(CopilotEvent.AddFrontendTools(tools))
    }

    internal fun injectRemoveTools(tools: List<String>) {
        injectJSEvent(CopilotEvent.RemoveFrontendTools(tools))
    }

    internal fun injectRemoveAllTools() {
        injectJSEvent(CopilotEvent.RemoveAllTools)
    }

    /**
     * evaluateJavascript is called on the main thread, so calls from other threads are posted
     * there. If the view is gone, the script is dropped silently, even when it comes from the
     * flushed queue.
     */
    private fun runScript(jsCode: String) {
        val wv = webView?.get() ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            wv.evaluateJavascript(jsCode) {
                Log.e("CopilotWebViewManager", "runScript: $it")
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                wv.evaluateJavascript(jsCode) {
                    Log.e("CopilotWebViewManager", "runScript: $it")
                }
            }
        }
    }

    /**
     * Double-checked locking: the volatile field makes a finished instance visible to other
     * threads, and the second null check inside the lock prevents two constructions.
     */
    companion object {
        @Volatile
        private var instance: CopilotWebViewManager? = null

        fun getInstance(): CopilotWebViewManager {
            return instance ?: synchronized(this) {
                instance ?: CopilotWebViewManager().also { instance = it }
            }
        }

        /**
         * Only forgets the instance and does not touch its WebView; clearWebView is what destroys
         * the view.
         */
        fun clearInstance() {
            instance = null
        }
    }
}
