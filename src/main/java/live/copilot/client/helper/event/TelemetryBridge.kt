/*
 * Exposes JavaScript-callable entry points for a web view. Telemetry events arrive as a type plus
 * JSON parameters and go onto the shared event bus. Error strings go to the client callbacks and
 * to the unhandled-exception hook. Tool calls run a registered handler and return its result as
 * JSON. Failures become hook calls or failure results.
 */
package live.copilot.client.helper.event

import android.webkit.JavascriptInterface
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import live.copilot.client.Copilot
import live.copilot.client.data.CopilotToolResult
import unnamed.TelemetryEventBus

class TelemetryBridge {
    @JavascriptInterface
    fun onTelemetryEvent(type: String, rawParams: String) {
        try {
            // Gson reads JSON numbers into this untyped map as Double.
            val rawMap: Map<String, Any?> = Gson().fromJson(rawParams, TelemetryEventMapType().type)
            val event = TelemetryEvent.from(type, rawMap)
            TelemetryEventBus.getInstance().emit(event)
        } catch (e: Exception) {
            TelemetryObserverConfig.onUnhandledException?.invoke(e)
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun onErrorReceived(error: String?) {
        if (error != null) {
            Copilot.internalCallbacks?.onErrorReceived(error)
            TelemetryObserverConfig.onUnhandledException?.invoke(Throwable(error).also { it.printStackTrace() })
        }
    }

    @JavascriptInterface
    fun callTool(name: String, params: String?): String {
        val tool = Copilot.getTool(name)
            ?: return Gson().toJson(CopilotToolResult(false, "Tool not found: $name"))
        return try {
            // Blank input and the literal text null both mean no parameters, so the handler
            // receives null.
            val paramMap: Map<String, Any?>? = if (!params.isNullOrBlank() && params != "null") Gson().fromJson(params, ToolParamMapType().type) else null
            // Blocks the bridge thread until the suspend handler finishes, because the call must
            // return a string.
            runBlocking {
                try {
                    Gson().toJson(tool.handler(paramMap))
                } catch (e: Exception) {
                    Gson().toJson(CopilotToolResult(false, e.message ?: "Handler error"))
                }
            }
        } catch (e: Exception) {
            Gson().toJson(CopilotToolResult(false, e.message ?: "Parameter parsing error"))
        }
    }
}
