/*
 * Callbacks telling the validator that its current state was handled.
 */
package app.account

interface ResultResponder {
    fun onCompleted()
    fun onReloginRequested()
}
