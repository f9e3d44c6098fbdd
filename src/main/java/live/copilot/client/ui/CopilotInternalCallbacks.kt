/*
 * Declares internal hooks for login, logout, refresh, setting the user, connection open, close and
 * errors, and setting or clearing a SafeOptions context.
 */
package live.copilot.client.ui

import live.copilot.client.helper.SafeOptions

interface CopilotInternalCallbacks {
    fun onLoginSuccess()
    fun refreshPage()
    fun setUser()
    fun logout()
    fun onClose()
    fun onErrorReceived(message:String)
    fun onDisconnectCall()
    fun onOpen()
    fun setContext(value: SafeOptions)
    fun unSetContext()
}
