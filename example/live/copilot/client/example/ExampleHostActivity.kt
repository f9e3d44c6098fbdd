/*
 * Hosts the Copilot screen in a bare activity. It configures Copilot with a token, a user and a
 * title, registers an order_status tool and opens the screen into a FrameLayout it builds itself.
 * Each callback the screen makes becomes a text line through host, which prints it and appends it
 * to received, where ExampleRun looks for it.
 */
package live.copilot.client.example

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CopyOnWriteArrayList
import live.copilot.client.Copilot
import live.copilot.client.data.CopilotSchema
import live.copilot.client.data.CopilotSchemaField
import live.copilot.client.data.CopilotTool
import live.copilot.client.data.CopilotToolResult
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.ui.CopilotCallback
import unnamed.CopilotAppearance
import unnamed.CopilotConfig
import unnamed.CopilotUser

/** An example host app: it initializes Copilot, registers one tool and opens the screen into its own container. */
class ExampleHostActivity : AppCompatActivity() {

    /**
     * Copy-on-write, so a reader can walk the list while host appends to it.
     */
    val received = CopyOnWriteArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when AppCompat sets up the window;
        // there is no action bar because the Copilot screen draws its own toolbar.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)

        Copilot.initialize(
            CopilotConfig(
                token = "example-token",
                user = CopilotUser("user-1", "ada@example.com", "Ada", "+100", null),
                appearance = CopilotAppearance(titleText = "Example Copilot")
            )
        )
        val orderId = CopilotSchema(properties = mapOf("orderId" to CopilotSchemaField("string", "The order's id")), required = listOf("orderId"))
        // With params {"orderId":"A-17"} the reply text is "Order A-17 has shipped"; if params is
        // null it reads "Order null has shipped".
        Copilot.registerTool(CopilotTool("order_status", "Tells an order's status", parameters = orderId) { params ->
            CopilotToolResult(true, "Order ${params?.get("orderId")} has shipped", mapOf("status" to "shipped"))
        })
        Copilot.open(fragmentManager = supportFragmentManager, containerId = container.id, callback = object : CopilotCallback {
            override fun onError(error: String) = host("error: $error")
            override fun onDeepLinkReceived(url: String) = host("deep link: $url")
            override fun onReceiveTelemetry(event: TelemetryEvent) = host("telemetry ${event.name} ${event.parameters.raw()}")
            override fun hideToolBar() = host("hide toolbar")
        })
    }

    private fun host(message: String) {
        println("host received: $message")
        received += message
    }
}
