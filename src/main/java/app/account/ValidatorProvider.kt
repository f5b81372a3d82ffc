/*
 * Supplies the ValidateAccountUseCase that validateAccount launches.
 */
package app.account

interface ValidatorProvider {
    val validator: ValidateAccountUseCase
}
