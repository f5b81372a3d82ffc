/*
 * Holds a failed call's status code and optional body text; the message reads "HTTP <code>".
 */
package app.network2

class HttpException : Exception {

    val code: Int
    val body: String?

    constructor(
        code: Int,
        body: String?
    ) : super("HTTP $code") {
        this.code = code
        this.body = body
    }
}
