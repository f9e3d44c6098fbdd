package unnamed

import androidx.lifecycle.LifecycleOwner

/**
 * Matches registry entries that belong to the given [LifecycleOwner].
 */
class SubscriptionOwnerMatchFilter(
    private val owner: LifecycleOwner
) : (Pair<Class<*>, LifecycleOwner>) -> Boolean {
    override fun invoke(pair: Pair<Class<*>, LifecycleOwner>): Boolean = pair.second == owner
}
