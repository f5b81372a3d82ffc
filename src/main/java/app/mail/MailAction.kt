/*
 * Enumerates the two mail actions, Migration and SendMail.
 */
package app.mail

enum class MailAction {
    Migration, SendMail
}
