/*
 * Distinguishes two kinds of dashboard message: general messages and account messages.
 */
package app.bus.dashboard

enum class MessageKind {
    Message,
    Account
}
