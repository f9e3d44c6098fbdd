/*
 * Gson type token for parsing telemetry parameters into a string-keyed map.
 */
package live.copilot.client.helper.event

import com.google.gson.reflect.TypeToken

class TelemetryEventMapType : TypeToken<Map<String, Any?>>()
