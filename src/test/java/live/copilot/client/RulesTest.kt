/*
 * Plain JVM tests without the Robolectric runner, for rules that need no screen. They cover how
 * telemetry names map to event types, formatting of page scripts, JSON for schemas and tools, the
 * SafeOptions overwrite warning, the class filter on a flow collector, and the IO-thread check in
 * TelemetryDispatcher.
 */
package live.copilot.client

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import live.copilot.client.data.CopilotEvent
import live.copilot.client.data.CopilotSchema
import live.copilot.client.data.CopilotSchemaField
import live.copilot.client.data.CopilotTool
import live.copilot.client.data.CopilotToolResult
import live.copilot.client.data.toJsTool
import live.copilot.client.data.toJson
import live.copilot.client.helper.CopilotJSEventFormatter
import live.copilot.client.helper.SafeOptions
import live.copilot.client.helper.event.TelemetryDispatcher
import live.copilot.client.helper.event.TelemetryEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import unnamed.CopilotConfig
import unnamed.EventClassFilterCollector

class RulesTest {

    @Test
    fun telemetryNamesMapToTheirEventsAndOthersFallBack() {
        // Each listed name must map to its own subtype whose name echoes the input. An unlisted
        // name falls back to Other and keeps both the name and the parameters.
        val names = listOf("widget:load", "widget:open", "widget:close", "widget:launcher:click", "user:message",
            "user:message:stop", "assistant:message", "assistant:component", "assistant:suggestions",
            "assistant:component:items:view", "call:connect", "call:disconnect", "cta:click")
        for (name in names) {
            val event = TelemetryEvent.from(name, emptyMap())
            assertFalse(name, event is TelemetryEvent.Other)
            assertEquals(name, event.name)
        }
        val other = TelemetryEvent.from("page:scroll", mapOf("depth" to 3.0))
        assertEquals(TelemetryEvent.Other("page:scroll", other.parameters), other)
        // The Double 3.0 given in the map is read back as the int 3.
        assertEquals(3, other.parameters.getInt("depth"))
    }

    @Test
    fun userScriptsNeedAUser() {
        // With a config that has no user, both SendAgentMessage and SetUser format to null.
        // toggleContextMenu needs no user and formats to a copilot event call.
        Copilot.initialize(CopilotConfig("tkn"))
        assertNull(CopilotJSEventFormatter.format(CopilotEvent.SendAgentMessage))
        assertNull(CopilotJSEventFormatter.format(CopilotEvent.SetUser("u", "n", "e", "p", "", null)))
        assertEquals("""copilot("event", "toggleContextMenu");""", CopilotJSEventFormatter.format(CopilotEvent.ToggleContextMenu))
    }

    @Test
    fun schemasLeaveOutAnEmptyRequiredListAndToolsAMissingSchema() {
        // Here the required list is empty, so it is left out of the JSON, and the keys come out in
        // the order type, then properties.
        val schema = CopilotSchema(properties = mapOf("q" to CopilotSchemaField("string", "Query")))
        assertEquals("""{"type":"object","properties":{"q":{"type":"string","description":"Query"}}}""", schema.toJson())
        // A tool without a schema has no parameters entry. With a schema, the entry embeds
        // schema.toJson followed by a comma.
        val tool = CopilotTool("search", "Searches") { CopilotToolResult(true, "") }
        assertFalse(tool.toJsTool().contains("parameters:"))
        assertTrue(tool.copy(parameters = schema).toJsTool().contains("parameters: ${schema.toJson()},"))
    }

    @Test
    fun safeOptionsWarnAndStillReplace() {
        // System.out is captured to read the warning. It is restored in finally, so a failed
        // assertion cannot leave later tests writing into the buffer.
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out))
        try {
            SafeOptions().apply {
                put("plan", "free")
                put("plan", "pro")
                assertEquals("pro", get("plan"))
            }
        } finally {
            System.setOut(console)
        }
        assertEquals("Warning: Key 'plan' already exists and will be overwritten.", out.toString().trim())
    }

    @Test
    fun theTypeFilterPassesItsOwnClassAlone() = runBlocking {
        val got = mutableListOf<TelemetryEvent.CtaClick>()
        val filter = EventClassFilterCollector(TelemetryEvent.CtaClick::class.java) { got += it }
        val click = TelemetryEvent.from("cta:click", emptyMap())
        listOf(click, TelemetryEvent.from("user:message", emptyMap()), null).forEach { filter.emit(it) }
        assertEquals(listOf(click), got)
    }

    @Test
    fun telemetryWorkOffTheIoThreadsFails() {
        // The test runs on its own thread, not an IO dispatcher thread, so assertOnIO throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TelemetryDispatcher.assertOnIO("test") }
    }
}
