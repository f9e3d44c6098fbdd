/*
 * Receives primary and secondary button clicks from CustomAlertDialog after it has dismissed
 * itself.
 */
package live.copilot.client.ui.dialog

interface OnAlertDialogActions {
    fun onPrimaryButtonClick()
    fun onSecondaryButtonClick()
}
