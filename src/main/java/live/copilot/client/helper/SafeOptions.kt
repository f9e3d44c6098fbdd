/*
 * HashMap whose put prints a warning when a key already exists, then overwrites it anyway and
 * returns the previous value.
 */
package live.copilot.client.helper

import java.util.HashMap

class SafeOptions : HashMap<String, Any>() {
    override fun put(key: String, value: Any): Any? {
        if (containsKey(key)) {
            println("Warning: Key '$key' already exists and will be overwritten.")
        }
        return super.put(key, value)
    }
}
