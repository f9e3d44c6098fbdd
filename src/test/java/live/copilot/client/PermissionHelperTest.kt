/*
 * Tests PermissionHelper, which checks a runtime permission, requests it when missing and reports
 * outcomes through a callback. HelperFragment builds the helper in onCreate and collects every
 * action it reports. refuse simulates a denial in two steps. It first sets the answer the platform
 * gives for showing a rationale, then feeds a DENIED result for the last request back into the
 * activity. An explainable refusal leads to a Try again/Cancel dialog, and a permanent one leads
 * to a Settings/Cancel dialog. dialogTexts reads both kinds of dialog.
 */
package live.copilot.client

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.Fragment
import live.copilot.client.helper.CustomDialogMessage
import live.copilot.client.helper.PermissionHelper
import live.copilot.client.helper.PermissionHelperAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {

    /**
     * The helper is created in onCreate, so it exists as soon as commitNow has attached the
     * fragment.
     */
    class HelperFragment : Fragment() {
        val actions = mutableListOf<PermissionHelperAction>()
        lateinit var helper: PermissionHelper
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            helper = PermissionHelper(this) { actions += it }
        }
    }

    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * commitNow runs synchronously, so the fragment and its helper exist before any test body uses
     * them.
     */
    private val fragment = HelperFragment().also {
        activity.supportFragmentManager.beginTransaction().add(HostActivity.CONTAINER, it).commitNow()
    }

    /**
     * A rationale answer of true makes the refusal explainable and false makes it permanent. The
     * assertion also confirms that only this one permission was in the last request.
     */
    private fun refuse(permission: String, explainable: Boolean) {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, explainable)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    /**
     * Returns the title, primary and secondary texts of the latest dialog, in that order.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog().let { dialog ->
        listOf(R.id.tv_dialog_title, R.id.primary_btn, R.id.secondary_btn).map { dialog.findViewById<TextView>(it).text.toString() }
    }

    private fun clickDialog(button: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(button).performClick()

    @Test
    fun grantedPermissionsFireTheirActionOthersAreRequested() {
        // An already granted permission returns true and fires its action at once, with no request
        // made.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(fragment.helper.checkIsPermissionGranted(Manifest.permission.CAMERA))
        assertEquals(listOf(PermissionHelperAction.PermissionGrantedCamera), fragment.actions)

        // A missing permission returns false and is requested. Granting that request fires
        // PermissionGrantedCall.
        assertFalse(fragment.helper.checkIsPermissionGranted(Manifest.permission.CALL_PHONE))
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(PermissionHelperAction.PermissionGrantedCall, fragment.actions.last())
    }

    @Test
    fun anExplainableRefusalShowsTheRationale() {
        fragment.helper.checkIsPermissionGranted(Manifest.permission.RECORD_AUDIO)
        refuse(Manifest.permission.RECORD_AUDIO, explainable = true)
        assertEquals(listOf(activity.getString(R.string.audio_permission_required_message), "Try again", "Cancel"), dialogTexts())

        // Try again issues a new request object. Cancel after the second refusal records only
        // PermissionDenied, and nothing is recorded for the first refusal or the retry.
        val first = shadowOf(activity).lastRequestedPermission
        clickDialog(R.id.primary_btn)
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        refuse(Manifest.permission.RECORD_AUDIO, explainable = true)
        clickDialog(R.id.secondary_btn)
        assertEquals(listOf(PermissionHelperAction.PermissionDenied), fragment.actions)
    }

    @Test
    fun aPermanentRefusalOffersTheAppSettings() {
        fragment.helper.checkIsPermissionGranted(Manifest.permission.RECORD_AUDIO)
        // In the permanent case, Settings starts the app details screen for this package through
        // startActivityForResult.
        refuse(Manifest.permission.RECORD_AUDIO, explainable = false)
        assertEquals(listOf(activity.getString(R.string.generic_permanently_denied_permissions), "Settings", "Cancel"), dialogTexts())
        clickDialog(R.id.primary_btn)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${activity.packageName}", intent.dataString)
    }

    @Test
    fun theCameraDialogTakesItsTextsFromTheMessage() {
        // The message's second text lands in the title view and its last two go on the buttons.
        // Passing the message also sets its permissionName to the checked permission.
        val message = CustomDialogMessage("Camera needed", "For video calls", "Open settings", "Not now")
        fragment.helper.checkIsPermissionGranted(Manifest.permission.CAMERA, message)
        refuse(Manifest.permission.CAMERA, explainable = true)
        assertEquals(listOf("For video calls", "Open settings", "Not now"), dialogTexts())
        assertEquals(Manifest.permission.CAMERA, message.permissionName)

        // A second fragment is added without a container and checks the camera without a message.
        // A permanent refusal then falls back to the generic texts.
        val plain = HelperFragment().also { activity.supportFragmentManager.beginTransaction().add(it, null).commitNow() }
        plain.helper.checkIsPermissionGranted(Manifest.permission.CAMERA)
        refuse(Manifest.permission.CAMERA, explainable = false)
        assertEquals(listOf(activity.getString(R.string.generic_permanently_denied_permissions), "Settings", "Cancel"), dialogTexts())
    }
}
