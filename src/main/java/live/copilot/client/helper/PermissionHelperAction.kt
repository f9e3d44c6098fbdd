/*
 * Closed set of outcomes sent through PermissionHelper's callback: a grant for one of four
 * permissions, or a denial that does not say which permission.
 */
package live.copilot.client.helper

sealed class PermissionHelperAction {
    object PermissionGrantedCamera: PermissionHelperAction()
    object PermissionGrantedStorage: PermissionHelperAction()
    object PermissionGrantedLocation: PermissionHelperAction()
    object PermissionGrantedCall: PermissionHelperAction()
    object PermissionDenied: PermissionHelperAction()
}
