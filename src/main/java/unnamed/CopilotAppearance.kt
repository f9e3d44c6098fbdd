/*
 * Holds mutable, nullable title text and hex color display settings, each with a default.
 */
package unnamed

data class CopilotAppearance(
    var titleText: String? = "Copilot AI",
    var toolbarColor: String? = "#FFFFFF",
    var toolbarTintColor: String? = "#000000",
    var backgroundColor: String? = "#FFFFFF"
)
