/*
 * Wraps Dispatchers.IO for telemetry: onIO runs a suspend block there through withContext and
 * returns its result, while assertOnIO checks the current thread.
 */
package live.copilot.client.helper.event

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TelemetryDispatcher {
    val IO: CoroutineDispatcher = Dispatchers.IO

    fun assertOnIO(label: String = "Telemetry") {
        val t = Thread.currentThread().name

        // The check matches thread-name substrings only, and error throws IllegalStateException
        // when none match.
        val ok = t.contains("DefaultDispatcher-worker") ||
                t.contains("ioDispatcher") ||
                t.contains("kotlinx.coroutines.io")

        if (!ok) {
            error("⚠️ [$label] Telemetry must run on Dispatchers.IO. Current thread: $t")
        }
    }

    suspend fun <T> onIO(block: suspend () -> T): T {
        return withContext(IO) { block() }
    }
}
