/*
 * Matches (event class, owner) keys whose owner equals the given one, for removeAll on the bus
 * maps.
 */
package live.copilot.client.ui.fragment

import androidx.lifecycle.LifecycleOwner

class DisconnectOwnerMatchFilter(private val owner: LifecycleOwner) :
    (Pair<Class<*>, LifecycleOwner>) -> Boolean {
    override fun invoke(pair: Pair<Class<*>, LifecycleOwner>): Boolean {
        return pair.second == owner
    }
}
