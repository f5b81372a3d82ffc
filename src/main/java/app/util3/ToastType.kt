package app.util3

/**
 * Defines different types of toast that is defining how it will be visually represented to the user
 */
enum class ToastType {
    /**
     * Represents a successful alert
     */
    Success,

    /**
     * Represents an attention alert
     */
    Attention,

    /**
     * Represents an informational alert
     */
    Info
}
