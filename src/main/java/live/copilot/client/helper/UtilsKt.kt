@file:JvmName("UtilsKt")

package live.copilot.client.helper

// Renders the entries as the inner part of a JS object literal; booleans and numbers stay unquoted.
fun Map<String, Any>.toJsObject(): String {
    // Keys and string values are not escaped, so embedded quotes break the literal; an empty map
    // yields "".
    return map { entry ->
        val value = when(entry.value){
            is String -> "\"${entry.value}\""
            is Boolean, is Number -> "${entry.value}"
            else -> "\"${entry.value}\""
        }
        "\"${entry.key}\": $value"
    }.joinToString(", ")
}
