/*
 * The toolbar navigation button's coroutine block; like BackPressedAction, it calls the fragment's
 * onBackPress.
 */
package live.copilot.client.ui.fragment

import kotlinx.coroutines.CoroutineScope

internal class ToolbarBackAction(private val fragment: CopilotWebViewFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        fragment.onBackPress()
    }
}
