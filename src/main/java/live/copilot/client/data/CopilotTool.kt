package live.copilot.client.data

// A client-side tool exposed to the web copilot; the handler runs when the page calls it.
data class CopilotTool(
    val name: String,
    val description: String,
    val timeout: Int = 15000,
    val parameters: CopilotSchema? = null,
    val handler: suspend (Map<String, Any?>?) -> CopilotToolResult
)
