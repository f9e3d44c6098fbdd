/*
 * Builds the Copilot screen and links it to the host. onCreateView registers the fragment as
 * Copilot.internalCallbacks and lays out the toolbar above the manager's WebView. onViewCreated
 * takes back presses and starts telemetry observation tied to the view, and onDestroyView clears
 * the WebView and unregisters. Host requests arrive through the CopilotInternalCallbacks
 * overrides, and each is forwarded to a CopilotWebViewManager injection. A page's microphone or
 * camera request is kept until the matching Android permissions are granted, and those are asked
 * one at a time.
 */
package live.copilot.client.ui.fragment

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import kotlinx.coroutines.launch
import live.copilot.client.Copilot
import live.copilot.client.data.CopilotEvent
import live.copilot.client.helper.CopilotWebViewManager
import live.copilot.client.helper.PermissionHelper
import live.copilot.client.helper.PermissionHelperAction
import live.copilot.client.helper.SafeOptions
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.observeAllTelemetry
import live.copilot.client.helper.event.observeTelemetry
import live.copilot.client.ui.CopilotInternalCallbacks

/**
 * The Copilot screen: a toolbar drawn from the appearance settings above the page's WebView.
 * Copilot opens it with a FragmentManager or through copilot_graph and calls it back through
 * CopilotInternalCallbacks. Scripts for the page wait in CopilotWebViewManager until the page
 * reports widget:load; the mode that Copilot stored is acted on then.
 */
class CopilotWebViewFragment : Fragment(), CopilotInternalCallbacks {

    private val webViewManager get() = CopilotWebViewManager.getInstance()
    private lateinit var permissionHelper: PermissionHelper

    // The page's pending microphone or camera request, granted once each of its permissions is.
    private var permissionRequest: PermissionRequest? = null
    /**
     * The Android permission last asked for, so a resume with it still missing does not ask again.
     */
    private var askedPermission: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A denial denies the page's request and drops it; other actions are ignored here.
        permissionHelper = PermissionHelper(this) { action ->
            if (action == PermissionHelperAction.PermissionDenied) {
                permissionRequest?.deny()
                permissionRequest = null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set with each new view so host calls reach the fragment now on screen.
        Copilot.internalCallbacks = this
        val appearance = Copilot.getAppearanceSettings()
        val toolbar = Toolbar(requireContext()).apply {
            title = appearance?.titleText
            // mutate gives this toolbar its own copy of the drawable, so the tint below does not
            // change the shared one.
            navigationIcon = ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)?.mutate()
            // Colors go through Color.parseColor, which throws IllegalArgumentException on a
            // string it cannot read, such as "#12"; a null setting keeps the default.
            appearance?.toolbarColor?.let { setBackgroundColor(Color.parseColor(it)) }
            appearance?.toolbarTintColor?.let {
                setTitleTextColor(Color.parseColor(it))
                navigationIcon?.setTint(Color.parseColor(it))
            }
        }
        setupToolbarActions(toolbar)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            appearance?.backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
            addView(toolbar)
            // Height 0 with weight 1 gives the WebView all the height left below the toolbar.
            setupWebView()?.let { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Copilot.copilotCallback?.hideToolBar()
        // Tied to viewLifecycleOwner, so the callback goes away with the view; while it exists it
        // takes every back press.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                lifecycleScope.launch(block = BackPressedAction(this@CopilotWebViewFragment))
            }
        })
        observePage(viewLifecycleOwner)
    }

    override fun onResume() {
        super.onResume()
        // A permission granted while the screen was paused is picked up here, and the page's
        // request goes on.
        requestPagePermissions()
    }

    override fun onDestroyView() {
        // The next opening builds and loads a new page, which reports widget:load again.
        webViewManager.clearWebView()
        // Cleared only if no newer fragment has since registered itself.
        if (Copilot.internalCallbacks === this) Copilot.internalCallbacks = null
        super.onDestroyView()
    }

    private fun setupToolbarActions(toolbar: Toolbar) {
        toolbar.setNavigationOnClickListener {
            lifecycleScope.launch(block = ToolbarBackAction(this))
        }
    }

    private fun setupWebView(): WebView? {
        webViewManager.setWebView(requireContext())
        return webViewManager.getWebView()?.apply {
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // A new request replaces any pending one; askedPermission is reset so that its
                    // first missing permission is asked even if it matches the last one.
                    permissionRequest = request
                    askedPermission = null
                    requestPagePermissions()
                }
            }
        }
    }

    // Telemetry arrives on IO threads; what it does to the page and the views runs on the main thread.
    private fun observePage(owner: LifecycleOwner) {
        // lifecycleScope runs blocks on the main thread and is cancelled with the owner, so
        // nothing queued here runs after the view is gone.
        val onMain = { block: () -> Unit -> owner.lifecycleScope.launch { block() } }
        owner.observeTelemetry<TelemetryEvent.WidgetEvent.Load> { onMain { onPageLoaded() } }
        owner.observeTelemetry<TelemetryEvent.CallEvent.Disconnect> { onMain { onDisconnectCall() } }
        owner.observeAllTelemetry { event -> onMain { Copilot.copilotCallback?.onReceiveTelemetry(event) } }
    }

    private fun onPageLoaded() {
        // Marked ready before the mode is acted on, so the events injected below are not held
        // back.
        webViewManager.markScriptReady()
        // A call is checked before a video call, so if both flags are true the voice call starts;
        // null counts as false.
        when {
            Copilot.isCalling == true -> webViewManager.injectJSEvent(CopilotEvent.InitiateWebCall)
            Copilot.isVideoCalling == true -> webViewManager.injectJSEvent(CopilotEvent.InitiateVideoCall)
            else -> onOpen()
        }
    }

    // One permission is asked at a time; the next is asked when the screen resumes with the last one granted.
    private fun requestPagePermissions() {
        val request = permissionRequest ?: return
        // Only audio and video capture are kept, and only they are granted. For [AUDIO, VIDEO]
        // with RECORD_AUDIO granted, missing is CAMERA; once CAMERA is granted too, both resources
        // are granted.
        val resources = request.resources.filter { it in PAGE_PERMISSIONS }
        val missing = resources.map { PAGE_PERMISSIONS.getValue(it) }.firstOrNull { !permissionHelper.checkHasPermissionGranted(it) }
        if (missing == null) {
            // A request naming neither resource leaves an empty list and is granted with nothing.
            request.grant(resources.toTypedArray())
            permissionRequest = null
        } else if (missing != askedPermission) {
            askedPermission = missing
            permissionHelper.checkIsPermissionGranted(missing)
        }
    }

    internal fun onBackPress() {
        if (Copilot.isUsingNavController == true) NavHostFragment.findNavController(this).popBackStack() else parentFragmentManager.popBackStack()
    }

    override fun onLoginSuccess() {
        webViewManager.injectJSEvent(CopilotEvent.SendAgentMessage)
    }

    override fun refreshPage() {
        webViewManager.getWebView()?.reload()
    }

    override fun setUser() {
        webViewManager.injectUserData()
    }

    override fun logout() {
        webViewManager.injectUnsetUser()
    }

    override fun onClose() {
        webViewManager.injectClose()
        onBackPress()
    }

    override fun onErrorReceived(message: String) {
        Copilot.copilotCallback?.onError(message)
    }

    // A call screen is left when its call ends.
    override fun onDisconnectCall() {
        // Outside call modes a disconnect leaves the screen open.
        if (Copilot.isCalling == true || Copilot.isVideoCalling == true) onBackPress()
    }

    override fun onOpen() {
        webViewManager.injectJSEvent(CopilotEvent.Open)
        // The initial message, when set, follows open, with initialValue alongside it.
        Copilot.initialMessage?.let { webViewManager.injectJSEvent(CopilotEvent.SendUserMessage(it, Copilot.initialValue)) }
    }

    override fun setContext(value: SafeOptions) {
        webViewManager.injectSetContext(value)
    }

    override fun unSetContext() {
        webViewManager.injectUnsetContext()
    }

    private companion object {
        val PAGE_PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA
        )
    }
}
