/*
 * Combines a validator source with result callbacks, for validateAccount's use.
 */
package app.account

interface ReloginFlow: ValidatorProvider, ResultResponder
