/*
 * Wraps a string-keyed map with typed getters that return null, instead of throwing, when a key is
 * missing or holds a different type.
 */
package live.copilot.client.helper.event

class Parameters(private val map: Map<String, Any?>) {
    fun getString(key: String): String? = map[key] as? String
    /**
     * Any Number converts, so a stored 3.0 returns 3 and 3.7 truncates to 3.
     */
    fun getInt(key: String): Int? = (map[key] as? Number)?.toInt()
    fun getBoolean(key: String): Boolean? = map[key] as? Boolean
    fun getDouble(key: String): Double? = (map[key] as? Number)?.toDouble()
    fun getMap(key: String): Parameters? {
        val nested = map[key] as? Map<*, *> ?: return null
        // Only String keys survive the filter, which is why the unchecked cast holds.
        @Suppress("UNCHECKED_CAST")
        return Parameters(nested.filterKeys { it is String } as Map<String, Any?>)
    }
    fun raw(): Map<String, Any?> = map
}
