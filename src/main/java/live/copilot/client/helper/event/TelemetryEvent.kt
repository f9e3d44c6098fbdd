/*
 * Models telemetry events as a sealed hierarchy where each concrete event pairs a fixed
 * colon-separated name with a Parameters value. Events are grouped into widget, user, call and
 * assistant sub-interfaces, plus a standalone CtaClick and a catch-all Other. The companion's from
 * function maps a type string and a raw map to the matching subtype.
 */
package live.copilot.client.helper.event

/**
 * Because the interface is sealed, every subtype lives in this file, so a when over TelemetryEvent
 * can be exhaustive without an else branch.
 */
sealed interface TelemetryEvent {

    /**
     * For every input, from(type, raw).name equals type: each known subtype's constant matches the
     * string it is chosen by, and Other echoes the type it was given.
     */
    val name: String
    val parameters: Parameters

    sealed interface WidgetEvent : TelemetryEvent {
        /**
         * The name is declared in the body, not the constructor, so the data-class equals,
         * hashCode and toString use only parameters. Two Load events with equal parameters are
         * therefore equal.
         */
        data class Load(override val parameters: Parameters) : WidgetEvent {
            override val name = "widget:load"
        }

        data class Open(override val parameters: Parameters) : WidgetEvent {
            override val name = "widget:open"
        }

        data class Close(override val parameters: Parameters) : WidgetEvent {
            override val name = "widget:close"
        }

        data class LauncherClick(override val parameters: Parameters) : WidgetEvent {
            override val name = "widget:launcher:click"
        }
    }

    sealed interface UserEvent : TelemetryEvent {
        data class Message(override val parameters: Parameters) : UserEvent {
            override val name = "user:message"
        }

        data class MessageStop(override val parameters: Parameters) : UserEvent {
            override val name = "user:message:stop"
        }
    }

    sealed interface CallEvent : TelemetryEvent {
        data class Connect(override val parameters: Parameters) : CallEvent {
            override val name = "call:connect"
        }

        data class Disconnect(override val parameters: Parameters) : CallEvent {
            override val name = "call:disconnect"
        }
    }

    sealed interface AssistantEvent : TelemetryEvent {
        data class Message(override val parameters: Parameters) : AssistantEvent {
            override val name = "assistant:message"
        }

        data class Component(override val parameters: Parameters) : AssistantEvent {
            override val name = "assistant:component"
        }

        data class ComponentItemView(override val parameters: Parameters) : AssistantEvent {
            override val name = "assistant:component:items:view"
        }

        data class Suggestions(override val parameters: Parameters) : AssistantEvent {
            override val name = "assistant:suggestions"
        }
    }

    data class CtaClick(override val parameters: Parameters) : TelemetryEvent {
        override val name = "cta:click"
    }

    /**
     * Here type is a constructor property, so equality also compares it: Other("a", p) and
     * Other("b", p) differ.
     */
    data class Other(val type: String, override val parameters: Parameters) : TelemetryEvent {
        override val name = type
    }

    companion object {
        // Unknown event types fall back to Other, keeping the raw type as the name.
        fun from(type: String, raw: Map<String, Any?>): TelemetryEvent {

            // The map is wrapped once, and the result is handed to whichever event the when picks.
            val params = Parameters(raw)
            // Matching is exact string equality, so a differently cased type such as "Widget:Load"
            // becomes Other.
            return when (type) {
                "widget:load" -> WidgetEvent.Load(params)
                "widget:open" -> WidgetEvent.Open(params)
                "widget:close" -> WidgetEvent.Close(params)
                "widget:launcher:click" -> WidgetEvent.LauncherClick(params)

                "user:message" -> UserEvent.Message(params)
                "user:message:stop" -> UserEvent.MessageStop(params)

                "assistant:message" -> AssistantEvent.Message(params)
                "assistant:component" -> AssistantEvent.Component(params)
                "assistant:suggestions" -> AssistantEvent.Suggestions(params)
                "assistant:component:items:view" -> AssistantEvent.ComponentItemView(params)

                "call:connect" -> CallEvent.Connect(params)
                "call:disconnect" -> CallEvent.Disconnect(params)

                "cta:click" -> CtaClick(params)
                else -> Other(type, params)
            }
        }
    }
}
