/*
 * Holds the texts and optional permission name for a two-button dialog.
 */
package live.copilot.client.helper

data class CustomDialogMessage(
    val title: String,
    val message: String,
    val primaryBtnTitle: String,
    val secondaryBtnTitle: String,
    var permissionName: String? = null
)
