/*
 * Callback that LogoutProgressRequestDialogCallback calls after its logout request finishes, on
 * success or on error.
 */
package me.welretor.api.network

interface OnLogoutListener {
    fun onLogout()
}
