/*
 * Checks CustomAlertDialog.createAlertDialog through the dialog that Robolectric reports as last
 * shown. Each listener records which button fired and whether the dialog was still showing at that
 * moment, so the final list proves that both buttons dismiss before calling back. The cancel icon
 * and the secondary button show or hide according to the flags.
 */
package live.copilot.client

import android.app.Dialog
import android.view.View
import android.widget.TextView
import live.copilot.client.ui.dialog.CustomAlertDialog
import live.copilot.client.ui.dialog.OnAlertDialogActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomAlertDialogTest {

    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    /**
     * dialog is lateinit because the listener refers to it before ShadowDialog hands it over. It
     * is read only on a click, and by then it has been assigned.
     */
    private fun show(isCancelNeeded: Boolean = false, showSecondaryButton: Boolean = true): Dialog {
        lateinit var dialog: Dialog
        CustomAlertDialog.createAlertDialog("Allow the microphone?", "Allow", "Later", activity, object : OnAlertDialogActions {
            override fun onPrimaryButtonClick() { calls += "primary, showing ${dialog.isShowing}" }
            override fun onSecondaryButtonClick() { calls += "secondary, showing ${dialog.isShowing}" }
        }, isCancelNeeded = isCancelNeeded, showSecondaryButton = showSecondaryButton)
        dialog = ShadowDialog.getLatestDialog()
        return dialog
    }

    private fun Dialog.view(id: Int) = findViewById<View>(id)

    @Test
    fun showsItsTextsAndEachButtonDismissesThenCallsBack() {
        val dialog = show(isCancelNeeded = true)
        assertEquals("Allow the microphone?", (dialog.view(R.id.tv_dialog_title) as TextView).text)
        assertEquals("Allow", (dialog.view(R.id.primary_btn) as TextView).text)
        assertEquals("Later", (dialog.view(R.id.secondary_btn) as TextView).text)
        assertEquals(View.VISIBLE, dialog.view(R.id.image_cancel).visibility)
        assertEquals(View.VISIBLE, dialog.view(R.id.secondary_btn).visibility)
        // The cancel icon dismisses without calling either listener, which is why calls ends with
        // exactly two entries.
        dialog.view(R.id.image_cancel).performClick()
        assertFalse(dialog.isShowing)

        val plain = show(showSecondaryButton = false)
        assertEquals(View.GONE, plain.view(R.id.image_cancel).visibility)
        assertEquals(View.GONE, plain.view(R.id.secondary_btn).visibility)
        plain.view(R.id.primary_btn).performClick()

        // The default show keeps the secondary button. The recorded order therefore shows the
        // primary click from the plain dialog, then the secondary click from this dialog.
        show().view(R.id.secondary_btn).performClick()
        assertEquals(listOf("primary, showing false", "secondary, showing false"), calls)
    }
}
