/*
 * Gson type token describing a string-keyed map of tool call parameters.
 */
package live.copilot.client.helper.event

import com.google.gson.reflect.TypeToken

class ToolParamMapType : TypeToken<Map<String, Any?>>()
