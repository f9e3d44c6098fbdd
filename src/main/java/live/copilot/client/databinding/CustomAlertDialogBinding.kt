/*
 * The binding of res/layout/custom_alert_dialog.xml. An Android build generates it; this build has
 * no data-binding compiler, so it is written by hand with the views that CustomAlertDialog uses.
 */
package live.copilot.client.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import live.copilot.client.R

class CustomAlertDialogBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {

    val imageCancel: ImageView = root.findViewById(R.id.image_cancel)
    val tvDialogTitle: TextView = root.findViewById(R.id.tv_dialog_title)
    val primaryBtn: Button = root.findViewById(R.id.primary_btn)
    val secondaryBtn: Button = root.findViewById(R.id.secondary_btn)

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings(): Boolean = false
}
