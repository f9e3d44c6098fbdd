/*
 * A predicate on class-owner key pairs that matches only when the pair's owner equals the given
 * owner.
 */
package live.copilot.client.helper.event

import androidx.lifecycle.LifecycleOwner

class OwnerMatchFilter(private val owner: LifecycleOwner) :
    (Pair<Class<*>, LifecycleOwner>) -> Boolean {
    override fun invoke(key: Pair<Class<*>, LifecycleOwner>): Boolean {
        return key.second == owner
    }
}
