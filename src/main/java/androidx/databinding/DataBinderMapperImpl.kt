/*
 * The mapper that DataBindingUtil loads by this name. An Android build generates it; written by
 * hand here for the library's one bound layout.
 */
package androidx.databinding

import android.view.View
import live.copilot.client.R
import live.copilot.client.databinding.CustomAlertDialogBinding

class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.custom_alert_dialog) CustomAlertDialogBinding(bindingComponent, view) else null

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
