/*
 * Turns a CopilotEvent into a JavaScript snippet that calls the page's copilot object. Text values
 * go through Gson JSON encoding so quotes and newlines stay inside their string literals. The two
 * user-based branches read the stored user from Copilot.getUser(). Events without a branch of
 * their own fall back to a generic event call named by the event's string form.
 */
package live.copilot.client.helper

import com.google.gson.Gson

import live.copilot.client.Copilot
import live.copilot.client.data.CopilotEvent
import live.copilot.client.data.toJsTool

object CopilotJSEventFormatter {

    /**
     * Returns null only when SendAgentMessage or SetUser finds no stored user; every other event
     * yields a script.
     */
    fun format(event: CopilotEvent): String? {
        // The name is placed between double quotes without encoding, so it must not contain a
        // quote.
        val eventName = event.toString()
        return when (event) {
            is CopilotEvent.SendUserMessage -> {
                // Message text is JSON-encoded so quotes and newlines stay inside the JS string
                """copilot("event", "$eventName", {message: ${Gson().toJson(event.message)}, value: ${Gson().toJson(event.value ?: "")}});"""
            }
            is CopilotEvent.SendAgentMessage -> {
                // A null fullName leaves an empty name, giving "Welcome back, ! You have...".
                val user = Copilot.getUser() ?: return null
                val welcome = jsString("Welcome back, ${user.fullName ?: ""}! You have successfully logged in.")
                """copilot("event", "$eventName", {value: $welcome});"""
            }
            is CopilotEvent.SetUser -> {
                // Identity fields come from the event, but additionalFields come from the stored
                // user, with a missing map sent as {}.
                val user = Copilot.getUser() ?: return null
                val userAdditionalFields = Gson().toJson(user.additionalFields ?: emptyMap<String, Any>())
                """
                    copilot.users.set({
                            hostId: ${jsString(event.userIdentifier)},
                            email: ${jsString(event.email)},
                            name: ${jsString(event.name)},
                            phone: ${jsString(event.phoneNumber)},
                            profile_pic_url: ${jsString(event.profilePicURL)},
                            additionalFields: $userAdditionalFields
                        });
                """.trimIndent()
            }
            is CopilotEvent.UnsetUser -> {
                "copilot.users.unset();"
            }
            is CopilotEvent.UnsetContext -> {
                "copilot.context.unset();"
            }
            is CopilotEvent.SetContext -> {
                "copilot.context.set(${Gson().toJson(event.value)});"
            }
            is CopilotEvent.AddFrontendTools -> {
                // Each tool becomes an object literal, so two tools give "[\n{...},\n{...}\n]".
                val jsToolsArray = event.tools.joinToString(",\n", prefix = "[\n", postfix = "\n]") { it.toJsTool() }
                "copilot.tools.add($jsToolsArray);"
            }
            is CopilotEvent.RemoveFrontendTools -> {
                """
                    [${event.tools.joinToString(",") { jsString(it) }}].forEach(name => copilot.tools.remove(name));
                """.trimIndent()
            }
            is CopilotEvent.RemoveAllTools -> {
                "copilot.tools.removeAll();"
            }
            else -> {
                """copilot("event", "$eventName");"""
            }
        }
    }

    // Encodes a value's text as a quoted JavaScript string literal
    private fun jsString(value: Any?): String = Gson().toJson(value.toString())

}
