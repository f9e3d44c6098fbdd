/*
 * Models the closed set of events as a sealed hierarchy: events without data are singleton
 * objects, and events with a payload are data classes. Every case overrides toString to return a
 * fixed lower-camel name, so that string, not the Kotlin class name, is the label each event
 * reports.
 */
package live.copilot.client.data

import live.copilot.client.helper.SafeOptions

sealed class CopilotEvent {
    object Open : CopilotEvent() {
        override fun toString() = "open"
    }
    object Close : CopilotEvent() {
        override fun toString() = "close"
    }

    object DisconnectWebCall : CopilotEvent() {
        override fun toString() = "disconnectWebCall"
    }

    /**
     * The explicit toString replaces the generated one, so printing this yields only "setUser"
     * with no fields, while equals and hashCode still compare all six properties.
     */
    data class SetUser(
        val userIdentifier: String,
        val name: String,
        val email: String,
        val phoneNumber: String,
        val profilePicURL: String,
        val additionalFields: SafeOptions?
    ) : CopilotEvent() {
        override fun toString() = "setUser"
    }
    data class SetContext(
        val value: SafeOptions
    ) : CopilotEvent() {
        override fun toString() = "setContext"
    }
    object UnsetContext : CopilotEvent() {
        override fun toString() = "unsetContext"
    }
    object UnsetUser : CopilotEvent() {
        override fun toString() = "unsetUser"
    }
    /**
     * value defaults to null, so a caller may supply just the message.
     */
    data class SendUserMessage(
        val message: String,
        val value: String? = null
    ) : CopilotEvent() {
        override fun toString() = "sendUserMessage"
    }
    object ToggleContextMenu : CopilotEvent() {
        override fun toString() = "toggleContextMenu"
    }
    data class InitialAgentMessage(
        val welcomeMessage: String
    ) : CopilotEvent() {
        override fun toString() = "initialAgentMessage"
    }
    object InitiateWebCall : CopilotEvent() {
        override fun toString() = "initiateWebCall"
    }
    /**
     * The reported name is "initiateWebVideoCall", which differs from the class name.
     */
    object InitiateVideoCall : CopilotEvent() {
        override fun toString() = "initiateWebVideoCall"
    }
    object SendAgentMessage : CopilotEvent() {
        override fun toString() = "sendAgentMessage"
    }
    data class AddFrontendTools(
        val tools: List<CopilotTool>
    ) : CopilotEvent() {
        override fun toString() = "addFrontendTools"
    }
    /**
     * Unlike AddFrontendTools, this carries plain strings rather than CopilotTool values.
     */
    data class RemoveFrontendTools(
        val tools: List<String>
    ) : CopilotEvent() {
        override fun toString() = "removeFrontendTools"
    }
    object RemoveAllTools: CopilotEvent() {
        override fun toString() = "removeAllTools"
    }
}
