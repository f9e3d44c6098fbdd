package live.copilot.client.data

//The result returned by tool handler.
data class CopilotToolResult(
    val success: Boolean,
    val message: String,
    val data: Map<String, Any>? = null,
)
