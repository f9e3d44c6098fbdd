/*
 * Bundles a required token with optional user, options and appearance, which defaults to a new
 * default-valued instance.
 */
package unnamed

import live.copilot.client.helper.SafeOptions

data class CopilotConfig(
    var token: String,
    var user: CopilotUser? = null,
    var appearance: CopilotAppearance? = CopilotAppearance(),
    var options: SafeOptions? = null
)
