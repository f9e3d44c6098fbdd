package unnamed

import live.copilot.client.helper.SafeOptions

/**
 * Contains information about the user
 */
data class CopilotUser(
    val userIdentifier: String?,
    val emailAddress: String?,
    val fullName: String?,
    val phoneNumber: String?,
    val profilePicURL: String?,
    val additionalFields: SafeOptions? = null
)
