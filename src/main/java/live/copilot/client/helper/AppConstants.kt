/*
 * Holds shared constants: the web copilot address, two permission request codes and a log tag.
 */
package live.copilot.client.helper

class AppConstants {
    companion object {
        const val COPILOT_WEB_URL = "https://www.copilot.live/"
        const val MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1001
        const val MY_PERMISSIONS_REQUEST_RECORD_CAMERA = 1002
        const val TAG = "Copilot"
    }
}
