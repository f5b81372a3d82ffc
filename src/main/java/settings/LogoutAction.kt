/*
 * Holds one constant, LOGOUT, naming the logout action.
 */
package settings

internal enum class LogoutAction {
    LOGOUT
}
