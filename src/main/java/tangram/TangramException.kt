package tangram

/**
 * Application exception; unchecked, so Java callers need not declare it.
 */
class TangramException @JvmOverloads constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
