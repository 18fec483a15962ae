package hydraulic.utils.error

/**
 * A mistake that the user can mend, such as a wrong argument. It is shown as an error notice, without a stack trace.
 */
open class UserError(override val message: String, cause: Throwable? = null) : Exception(message, cause) {
  /** The text that the error notice shows. */
  open val prettyMessage: String get() = message
}
