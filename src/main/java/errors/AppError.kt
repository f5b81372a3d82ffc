/*
 * Error subclass with a message and an optional cause, with overloaded constructors for Java
 * callers.
 */
package errors

class AppError
@JvmOverloads constructor(
    msg: String,
    cause: Throwable? = null
) : Error(msg, cause)
