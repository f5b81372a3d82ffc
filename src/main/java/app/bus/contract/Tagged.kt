package app.bus.contract

/**
 * Implementers carry a short tag, such as a language tag.
 */
interface Tagged {
    val tag: String
}
