package live.copilot.client.ui.fragment

import kotlinx.coroutines.CoroutineScope

internal class CopilotWebViewFragmentSetupToolbarActionsClosure1x2x1(private val fragment: CopilotWebViewFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p0: CoroutineScope) {
        fragment.onBackPress()
    }
}
