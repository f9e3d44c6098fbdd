/*
 * Wraps Android runtime permission requests for a Fragment and reports each outcome through the
 * onAction callback as a PermissionHelperAction. A caller starts with checkIsPermissionGranted: a
 * permission already held is reported at once, otherwise the system request is launched and its
 * answer arrives later in requestPermissionLauncher. A denial leads either to a retry dialog,
 * while the system still allows asking, or to a dialog that opens the app's settings screen, and
 * returning from that screen triggers one more check. The permission being handled is kept in
 * _permissionToBeGranted, so only one request is tracked at a time and a new call replaces it.
 */
package live.copilot.client.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import live.copilot.client.R
import live.copilot.client.ui.dialog.CustomAlertDialog
import live.copilot.client.ui.dialog.OnAlertDialogActions

/**
 * Pass a Fragment in any when isFromFragment is true, or an Activity when it is false; any other
 * object leaves activity null, so every check returns false and nothing is shown.
 */
class PermissionHelper(var any: Any?,
                       var isFromFragment: Boolean = true,
                       private val onAction: (PermissionHelperAction) -> Unit){

    var activity: Activity? = null
    var fragment: Fragment? = null
    var context: Context? = null
    /**
     * Launcher callbacks receive only a Boolean or an ActivityResult, so this field tells them
     * which permission they are answering.
     */
    private var _permissionToBeGranted : String? = null
    private var customDialogMessage : CustomDialogMessage? = null

    /**
     * This block must stay above the launcher properties, because Kotlin runs initializers in
     * declaration order and the launchers read fragment.
     */
    init {
        if (isFromFragment) {
            if (any is Fragment) {
                fragment = any as Fragment
                activity = fragment?.activity
            }
        } else {
            if (any is Activity) {
                activity = any as Activity
            }
        }
    }

    /**
     * Launchers are registered only for a Fragment, and AndroidX requires registration before the
     * fragment is started, so the helper has to be built during fragment setup, for example as a
     * property. For an Activity this is null and every launch call is a no-op.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String>? = if (isFromFragment) fragment?.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            _permissionToBeGranted?.let {
                handleGrantedPermission(it)
            }
        } else {
            _permissionToBeGranted?.let { onPermissionDenied(it) }
        }
    } else null

    /**
     * The result code is not read; the permission is checked again instead. If it is now held, the
     * same action as a fresh grant is sent; if not, PermissionDenied is sent.
     */
    private val appSettingsLauncher: ActivityResultLauncher<Intent>? = if (isFromFragment) fragment?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        _permissionToBeGranted?.let {
            when (checkHasPermissionGranted(it)) {
                true -> handleGrantedPermission(it)
                else -> onAction(PermissionHelperAction.PermissionDenied)
            }
        }
    } else null

    private fun requestPermission(permission: String) {
        _permissionToBeGranted = permission
        requestPermissionLauncher?.launch(permission)
    }

    /**
     * The Boolean answers only whether the permission is held right now. For example, with CAMERA
     * already granted, PermissionGrantedCamera is sent and true is returned. With RECORD_AUDIO
     * granted, true is returned but no action is sent. Without an activity, false is returned and
     * nothing is requested.
     */
    fun checkIsPermissionGranted(permission: String, customDialogMessage: CustomDialogMessage? = null): Boolean {
        // The caller's message object is changed in place, and it stays in use for later camera
        // dialogs when it was given for the camera.
        customDialogMessage?.let {
            it.permissionName = permission
            this.customDialogMessage = it
        }
        return activity?.let {
            val isGranted = checkHasPermissionGranted(permission)
            if (isGranted) {
                when (permission) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> onAction(PermissionHelperAction.PermissionGrantedLocation)
                    Manifest.permission.CALL_PHONE -> onAction(PermissionHelperAction.PermissionGrantedCall)
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> onAction(PermissionHelperAction.PermissionGrantedStorage)
                    Manifest.permission.CAMERA -> onAction(PermissionHelperAction.PermissionGrantedCamera)
                }
            } else {
                // The outcome of this request arrives later through requestPermissionLauncher, not
                // through the value returned here.
                requestPermission(permission)
            }
            isGranted
        } ?: false
    }

    // Write storage access is treated as granted on Android 13 and later
    fun checkHasPermissionGranted(permission: String): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission == Manifest.permission.WRITE_EXTERNAL_STORAGE)  true    else   activity?.let { ContextCompat.checkSelfPermission(it, permission) } == PackageManager.PERMISSION_GRANTED

    /**
     * This retry dialog follows a denial that the system still allows to be asked again. Its
     * primary button checks first, then requests once more or falls back to the settings dialog.
     * Camera is routed away before the mapping, so it never appears there.
     */
    private fun showPermissionAlertDialog(permission: String) {
        if (permission == Manifest.permission.CAMERA) {
            showDeniedCameraPermissionDialog()
        } else {
            val alertMessage = when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION -> activity?.getString(R.string.location_permission_required_message)
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> activity?.getString(R.string.storage_permission_required_message)
                Manifest.permission.RECORD_AUDIO -> activity?.getString(R.string.audio_permission_required_message)
                else -> activity?.getString(R.string.generic_permission_required_message)
            }

            activity?.let {
                CustomAlertDialog.createAlertDialog(alertMessage ?: "", activity?.getString(R.string.try_again_permission) ?: "", activity?.getString(R.string.cancel) ?: "", it, object : OnAlertDialogActions {
                    override fun onPrimaryButtonClick() {
                        when (checkHasPermissionGranted(permission)) {
                            true -> {
                                when (permission) {
                                    Manifest.permission.CALL_PHONE -> onAction(PermissionHelperAction.PermissionGrantedCall)
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> onAction(PermissionHelperAction.PermissionGrantedStorage)
                                    Manifest.permission.ACCESS_FINE_LOCATION -> onAction(PermissionHelperAction.PermissionGrantedLocation)
                                }
                            }

                            else -> {
                                // If the system may no longer show the request, the only remaining
                                // route is the settings screen.
                                if (shouldShowRationale(permission)) {
                                    requestPermission(permission)
                                } else {
                                    showPermissionAlertDialogSettings(permission)
                                }
                            }
                        }
                    }

                    override fun onSecondaryButtonClick() {
                        onAction(PermissionHelperAction.PermissionDenied)
                    }

                })
            }
        }
    }


    /**
     * When the user returns from the settings screen, the appSettingsLauncher callback runs. If no
     * permission was requested before, _permissionToBeGranted is null and that callback does
     * nothing.
     */
    fun openSettingsScreenForPermanentlyDeniedPermissions() {
        val settingsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity?.let {
            Utils.getPackageName(it)
        }, null)
        settingsIntent.data = uri
        appSettingsLauncher?.launch(settingsIntent)
    }

    private fun showPermissionAlertDialogSettings(permission: String) {
        // For location, no settings dialog is shown and no action is sent.
        if (permission == Manifest.permission.ACCESS_FINE_LOCATION) return

        if (permission == Manifest.permission.CAMERA) {
            showDeniedCameraPermissionDialog()

        } else {
            val alertMessage: String? = activity?.getString(R.string.generic_permanently_denied_permissions)
            activity?.let {
                CustomAlertDialog.createAlertDialog(
                    alertMessage ?: "",
                    activity?.getString(R.string.settings) ?: "",
                    activity?.getString(R.string.cancel) ?: "",
                    it,
                    object : OnAlertDialogActions {
                        override fun onPrimaryButtonClick() {
                            openSettingsScreenForPermanentlyDeniedPermissions()
                        }

                        override fun onSecondaryButtonClick() {
                            onAction(PermissionHelperAction.PermissionDenied)
                        }
                    })
            }
        }
    }

    /**
     * Entry point after the system denies a request. Rationale being true means the user refused
     * but may be asked again. False after a refusal means further requests are refused
     * automatically, so only the settings screen can grant the permission.
     */
    private fun onPermissionDenied(permission: String) {
        _permissionToBeGranted = permission
        activity?.let {
            if (shouldShowRationale(permission)) {
                showPermissionAlertDialog(permission)
            } else {
                showPermissionAlertDialogSettings(permission)
            }
        }
    }

    /**
     * Only these four permissions produce a callback; a grant of any other permission is silent.
     */
    private fun handleGrantedPermission(permission: String) {
        when (permission) {
            Manifest.permission.CAMERA -> onAction(PermissionHelperAction.PermissionGrantedCamera)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> onAction(PermissionHelperAction.PermissionGrantedStorage)
            Manifest.permission.ACCESS_FINE_LOCATION -> onAction(PermissionHelperAction.PermissionGrantedLocation)
            Manifest.permission.CALL_PHONE -> onAction(PermissionHelperAction.PermissionGrantedCall)
        }
    }

    /**
     * This is false when there is no activity, which sends a denial down the settings-dialog path.
     */
    private fun shouldShowRationale(permission: String) : Boolean {
        return activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
        } ?: false
    }

    private fun showDeniedCameraPermissionDialog() {
        // A message supplied for a different permission is ignored here, so the defaults apply
        // instead.
        val customDialogMessage = customDialogMessage?.takeIf { it.permissionName == Manifest.permission.CAMERA }
        activity?.let {
            // Each text falls back in order: the caller's CustomDialogMessage given for the camera,
            // then the generic string resource, then an empty string. Its message fills the slot
            // that the other dialogs fill with theirs.
            CustomAlertDialog.createAlertDialog(
                title = customDialogMessage?.message ?: activity?.getString(R.string.generic_permanently_denied_permissions) ?: "",
                primaryBtnTitle = customDialogMessage?.primaryBtnTitle ?: activity?.getString(R.string.settings) ?: "",
                secondaryBtnTitle = customDialogMessage?.secondaryBtnTitle ?: activity?.getString(R.string.cancel) ?: "",
                context = it,
                callback = object : OnAlertDialogActions {
                    override fun onPrimaryButtonClick() {
                        openSettingsScreenForPermanentlyDeniedPermissions()
                    }
                    override fun onSecondaryButtonClick() {
                        onAction(PermissionHelperAction.PermissionDenied)
                    }
                })
        }
    }
}
