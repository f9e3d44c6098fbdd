/*
 * Holds a schema made of fields keyed by name and a list of required keys; type defaults to
 * "object".
 */
package live.copilot.client.data

data class CopilotSchema(
    val type: String = "object",
    val properties: Map<String, CopilotSchemaField>,
    val required: List<String> = emptyList()
)
