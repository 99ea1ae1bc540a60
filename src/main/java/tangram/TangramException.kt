package tangram

/**
 * Application exception; unchecked, so Java callers need not declare it. Its text carries the
 * causes, as callers store toString() as the error.
 */
class TangramException @JvmOverloads constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {

    /**
     * The cause's text follows on a new line; with no cause nothing is added.
     */
    override fun toString() = super.toString() + (cause?.let { "\n$it" } ?: "")
}
