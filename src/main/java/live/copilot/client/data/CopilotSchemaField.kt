/*
 * Pairs a field's type string with its description, as values of CopilotSchema.properties.
 */
package live.copilot.client.data

data class CopilotSchemaField(
    val type: String, val description: String
)
