package live.copilot.client.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import live.copilot.client.helper.SafeOptions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the string form of these SafeOptions as a map and returns it as a JSON string.
 *
 * @return The JSON string representation of the options.
 */
fun SafeOptions.toJsonString(): String {
    // Retrieve the additional parameters as a map
    val additionalParams = Gson().fromJson<Map<String, Any>>(
        this.toString(),
        object : TypeToken<Map<String, Any>>() {}.type
    )

    // Round-trips through Gson, so the result is valid JSON and throws if toString is not a JSON
    // object.
    return Gson().toJson(additionalParams)
}

//Converts the schema to a JSON string
fun CopilotSchema.toJson(): String {
    val json = JSONObject()
    json.put("type", this.type)

    val propertiesJson = JSONObject()
    this.properties.forEach { (key, field) ->
        propertiesJson.put(key, JSONObject().apply {
            put("type", field.type)
            put("description", field.description)
        })
    }

    json.put("properties", propertiesJson)

    // The required key is emitted only when at least one field is required.
    if (this.required.isNotEmpty()) {
        json.put("required", JSONArray(this.required))
    }

    return json.toString()
}

//Converts tool to JavaScript
fun CopilotTool.toJsTool(): String {
    // Null when the tool has no schema, so the parameters key is left out of the JS object below.
    val paramsString = this.parameters?.toJson()

    // The handler forwards arguments to the Android bridge, sending an empty object when none are
    // passed, and turns an unparseable reply into a failed result instead of throwing in the page.
    val handlerFn = """
    async (param) => {
      const res = await window.AndroidTelemetry.callTool(${Gson().toJson(this.name)}, JSON.stringify(param || {}));
      try {
        return JSON.parse(res);
      } catch (e) {
        return { success: false, message: 'Malformed result from Android' };
      }
    }
  """.trimIndent()

    return buildString {
        appendLine("{")
        appendLine("  name: ${Gson().toJson(this@toJsTool.name)},")
        appendLine("  description: ${Gson().toJson(this@toJsTool.description)},")
        appendLine("  timeout: ${this@toJsTool.timeout},")
        paramsString?.let {
            appendLine("  parameters: $it,")
        }
        appendLine("  handler: $handlerFn")
        appendLine("}")
    }
}
