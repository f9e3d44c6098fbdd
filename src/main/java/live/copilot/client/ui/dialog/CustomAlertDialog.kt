/*
 * Builds and shows an alert dialog with up to two buttons from a data-bound layout and reports
 * button clicks to an OnAlertDialogActions callback. createAlertDialog configures the builder,
 * fills the layout, creates the dialog so the listeners can dismiss it, shows it, then sizes its
 * window.
 */
package live.copilot.client.ui.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import kotlin.math.roundToInt
import live.copilot.client.R
import live.copilot.client.databinding.CustomAlertDialogBinding

class CustomAlertDialog {

    companion object {
        fun createAlertDialog(
            title: String,
            primaryBtnTitle: String,
            secondaryBtnTitle: String,
            context: Context,
            callback: OnAlertDialogActions,
            isCancelNeeded: Boolean = false,
            isCancellable: Boolean = true,
            showSecondaryButton: Boolean = true

        ) {

            val alertDialog = AlertDialog.Builder(context)

            // isCancellable governs system cancelling such as the back press, while the cancel
            // icon, when visible, still dismisses the dialog.
            alertDialog.setCancelable(isCancellable)

            val dialogBinding = DataBindingUtil.inflate<CustomAlertDialogBinding>(LayoutInflater.from(context), R.layout.custom_alert_dialog, null, false)
            // fixed white dialog background
            val bgColor = "#FFFFFF"
            dialogBinding.root.setBackgroundColor(Color.parseColor(bgColor))

            alertDialog.setView(dialogBinding.root)

            // The dialog is created before the listeners are attached because each listener
            // dismisses this instance.
            val dialog = alertDialog.create()
            dialogBinding.imageCancel.visibility = if (isCancelNeeded) View.VISIBLE else View.GONE
            dialogBinding.secondaryBtn.visibility = if (showSecondaryButton) View.VISIBLE else View.GONE
            dialogBinding.tvDialogTitle.text = title

            dialogBinding.secondaryBtn.text = secondaryBtnTitle
            dialogBinding.primaryBtn.text = primaryBtnTitle

            // Each button dismisses the dialog first and then notifies the callback, but the
            // cancel icon only dismisses, so no callback method runs.
            dialogBinding.primaryBtn.setOnClickListener {
                dialog.dismiss()
                callback.onPrimaryButtonClick()
            }

            dialogBinding.imageCancel.setOnClickListener {
                dialog.dismiss()
            }

            dialogBinding.secondaryBtn.setOnClickListener {
                dialog.dismiss()
                callback.onSecondaryButtonClick()
            }
            dialog.show()

            // Sizing follows show(): the width is 85% of the screen width, so a 1080 px display
            // gives 918 px, and the height wraps the content.
            dialog.window?.setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).roundToInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )

        }
    }

}
