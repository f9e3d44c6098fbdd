/*
 * A process-wide singleton that holds the SDK configuration, the screen-mode flags and a registry
 * of custom tools, and opens the Copilot web view screen. initialize must run first, because
 * makeCall, makeVideoCall and open each check the configuration before they store the callback and
 * set the mode flags. They then show the screen through handleFragmentTransaction, using either a
 * NavController or a fragment transaction. User, context and tool removals are pushed to the web
 * view through CopilotWebViewManager, while logout, close and refresh go through internalCallbacks
 * when they are set.
 */
package live.copilot.client

import android.util.Log

import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController

import live.copilot.client.data.CopilotTool
import live.copilot.client.helper.AppConstants
import live.copilot.client.helper.CopilotWebViewManager
import live.copilot.client.helper.SafeOptions
import live.copilot.client.helper.TransactionType
import live.copilot.client.ui.CopilotCallback
import live.copilot.client.ui.CopilotInternalCallbacks
import live.copilot.client.ui.fragment.CopilotWebViewFragment

import unnamed.CopilotAppearance
import unnamed.CopilotConfig
import unnamed.CopilotUser

object Copilot {
    /**
     * Stays null until initialize runs. While it is null, isInitialized returns false, the getters
     * return null and the open methods throw.
     */
    private var configuration: CopilotConfig? = null
    internal var copilotCallback: CopilotCallback? = null
    internal var internalCallbacks: CopilotInternalCallbacks? = null
    /**
     * makeCall sets only isCalling, makeVideoCall sets only isVideoCalling, and open clears both.
     * At most one of the two is true after any open method returns.
     */
    internal var isCalling: Boolean? = false
    internal var isVideoCalling: Boolean? = false
    /**
     * Only open assigns these two. makeCall and makeVideoCall leave them untouched, so they keep
     * whatever the last open call stored.
     */
    internal var initialMessage: String? = null
    internal var initialValue: String? = null
    /**
     * Records which branch of handleFragmentTransaction was taken. It is set before navigation or
     * the transaction is attempted.
     */
    internal var isUsingNavController: Boolean? = false
    
    // Store registered custom tools
    private val registeredTools = mutableMapOf<String, CopilotTool>()

    fun getUser(): CopilotUser? {
        return configuration?.user
    }

    fun getOption(): Map<String, Any?>? {
        return configuration?.options
    }

    fun getAppearanceSettings(): CopilotAppearance? {
        return configuration?.appearance
    }

    internal fun getToken(): String {
        return configuration?.token ?: ""
    }

    fun isInitialized(): Boolean {
        return configuration != null
    }

    fun initialize(config: CopilotConfig) {
        configuration = config
    }

    fun getNavigationId(): Int {
        return R.id.copilot_graph
    }

    fun logout() {
        // If initialize never ran, the safe call makes this a no-op, but the logout callback or
        // the unset-user injection still runs.
        configuration?.user = null
        
        // Exactly one path runs. When internalCallbacks is set, no unset-user injection is made
        // from here.
        if (internalCallbacks != null) {
            internalCallbacks?.logout()
        } else {
            // Fallback to WebView injection if no callbacks are set
            CopilotWebViewManager.getInstance().injectUnsetUser()
        }
    }

    fun notifyLoginSuccess(user: CopilotUser?) {
        // The user is stored and injected into the web view before onLoginSuccess fires, so the
        // callback sees the new user.
        setUser(user)
        internalCallbacks?.onLoginSuccess()
    }

    fun refreshView() {
        internalCallbacks?.refreshPage()
    }

    fun setUser(user: CopilotUser?) {
        // Without a configuration the user is dropped, yet injectUserData is still called.
        configuration?.user = user
        CopilotWebViewManager.getInstance().injectUserData()
    }

    fun setContext(value: SafeOptions) {
        CopilotWebViewManager.getInstance().injectSetContext(value)
    }

    fun unSetContext() {
        CopilotWebViewManager.getInstance().injectUnsetContext()
    }

    fun close() {
        internalCallbacks?.onClose()
    }

    fun setAppearance(appearance: CopilotAppearance?) {
        configuration?.appearance = appearance
    }

    fun makeCall(
        navController: NavController? = null,
        fragmentManager: FragmentManager? = null,
        containerId: Int? = null,
        callback: CopilotCallback?,
        transactionType: TransactionType = TransactionType.REPLACE
    ) {
        // require throws IllegalArgumentException before any field changes, so the callback and
        // flags from the previous call stay in place.
        validateSDKInitialization()
        
        copilotCallback = callback
        isCalling = true
        isVideoCalling = false
        
        handleFragmentTransaction(navController, fragmentManager, containerId, transactionType)
    }

    fun makeVideoCall(
        navController: NavController? = null,
        fragmentManager: FragmentManager? = null,
        containerId: Int? = null,
        callback: CopilotCallback?,
        transactionType: TransactionType = TransactionType.REPLACE
    ) {
        validateSDKInitialization()
        
        copilotCallback = callback
        isCalling = false
        isVideoCalling = true
        
        handleFragmentTransaction(navController, fragmentManager, containerId, transactionType)
    }

    fun open(
        navController: NavController? = null,
        fragmentManager: FragmentManager? = null,
        containerId: Int? = null,
        callback: CopilotCallback?,
        transactionType: TransactionType = TransactionType.REPLACE,
        initialMessage: String? = null,
        initialValue: String? = null
    ) {
        validateSDKInitialization()
        
        copilotCallback = callback
        this.initialMessage = initialMessage
        this.initialValue = initialValue
        isCalling = false
        isVideoCalling = false
        
        handleFragmentTransaction(navController, fragmentManager, containerId, transactionType)
    }

    private fun handleFragmentTransaction(
        navController: NavController? = null,
        fragmentManager: FragmentManager? = null,
        containerId: Int? = null,
        transactionType: TransactionType = TransactionType.REPLACE
    ) {
        // A NavController wins when both targets are given; fragmentManager, containerId and
        // transactionType are then ignored.
        if (navController != null) {
            try {
                this.isUsingNavController = true
                navController.navigate(getNavigationId())
            } catch (e: IllegalArgumentException) {
                Log.e(AppConstants.TAG, "Navigation failed with NavController: ${e.message}")
                // Rethrown as IllegalStateException. The callback and flags that the caller
                // already set are not rolled back.
                throw IllegalStateException(
                    "Failed to navigate using NavController. Ensure the navigation graph is properly configured.", e
                )
            }
        } else if (fragmentManager != null && containerId != null) {
            try {
                this.isUsingNavController = false
                val webViewFragment = CopilotWebViewFragment()

                val transaction = fragmentManager.beginTransaction()
                when (transactionType) {
                    TransactionType.ADD -> transaction.add(containerId, webViewFragment)
                    TransactionType.REPLACE -> transaction.replace(containerId, webViewFragment)
                }
                // The transaction is pushed onto the back stack with no name, so Back pops it.
                // With ADD, the previous fragment in the container stays underneath.
                transaction.addToBackStack(null).commit()
            } catch (e: Exception) {
                Log.e(AppConstants.TAG, "Fragment transaction error: ${e.message}")
                throw IllegalStateException("Error during fragment transaction.", e)
            }
        } else {
            Log.e(
                AppConstants.TAG,
                "Invalid showConversations parameters: Either NavController or FragmentManager with containerId is required."
            )
            // Reached when fragmentManager or containerId is null; for example, a fragmentManager
            // with a null containerId ends up here.
            throw IllegalArgumentException(
                "Either a NavController or a FragmentManager with a valid containerId must be provided."
            )
        }
    }

    private fun validateSDKInitialization() {
        require(configuration != null) {
            "Copilot SDK is not initialized. Call `initialize(config)` before using this function."
        }
    }

    // ==================== TOOL MANAGEMENT ====================
    
    /**
     * Register a custom tool
     * 
     * @param tool The custom tool to register
     */
    fun registerTool(tool: CopilotTool) {
        // Nothing is sent to the web view here. Registered tools are only read later through
        // getTool and getAllTools.
        registeredTools[tool.name] = tool
    }
    
    /**
     * Register multiple custom tools at once
     * 
     * @param tools List of custom tools to register
     */
    fun registerTools(tools: List<CopilotTool>) {
        tools.forEach { registerTool(it) }
    }
    
    /**
     * Unregister a custom tool
     * 
     * @param name Name of tool to unregister
     */
    fun unregisterTool(name: String) {
        registeredTools.remove(name)
        // The removal is injected even when no tool by that name was registered.
        CopilotWebViewManager.getInstance().injectRemoveTools(listOf(name))
    }
    
    /**
     * Unregister multiple custom tools
     * 
     * @param names List of tool names to unregister
     */
    fun unregisterTools(names: List<String>) {
        names.forEach { registeredTools.remove(it) }
        // A single injection carries the whole list rather than one call per name.
        CopilotWebViewManager.getInstance().injectRemoveTools(names)
    }
    
    /**
     * Remove all custom tools
     */
    fun unregisterAllTools() {
        registeredTools.clear()
        // Clears the local map and sends one remove-all injection, independent of what the map
        // held.
        CopilotWebViewManager.getInstance().injectRemoveAllTools()
    }
    
    /**
     * Get a registered custom tool by name
     * 
     * @param name Name of the tool
     * @return The registered tool, or null if none has that name
     */
    internal fun getTool(name: String): CopilotTool? {
        return registeredTools[name]
    }
    
    /**
     * Get all registered custom tools
     * 
     * @return List of registered tools
     */
    internal fun getAllTools(): List<CopilotTool> {
        // Returns a copy in registration order, so later register or unregister calls do not
        // change a list that was already returned.
        return registeredTools.values.toList()
    }
    
}
