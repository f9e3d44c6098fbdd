package live.copilot.client.helper.event

/**
 * Global, optional hooks.
 */
object TelemetryObserverConfig {
    /**
     * Optional global hook for *unexpected* module exceptions.
     */
    var onUnhandledException: ((Throwable) -> Unit)? = null
}
