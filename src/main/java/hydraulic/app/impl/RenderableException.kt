/*
 * Turns a Throwable into terminal output, either styled or plain. print takes the styled path when
 * PrintUtils.getFancy allows it, while toString always writes the plain form into a buffer. Both
 * paths first offer the exception to printNonCrashingError, which prints a single notice for user
 * errors and file or I/O errors. Anything it declines is reported as a crash: the styled path
 * lists the cause chain, and the plain path dumps the full stack trace. For handled errors the
 * cause chain is added unless the error is one of the file-not-found kinds.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream

import kotlin.io.NoSuchFileException

import org.tinylog.kotlin.Logger

class RenderableException(val exception: Throwable) : PrettyPrintable {
    companion object {
        /**
         * Whether the cause chain should be rendered after the error message. File-not-found errors skip it.
         */
        private fun shouldDisplayCauses(ex: Throwable): Boolean {
            return (ex !is ExtendedNoSuchFileException &&
                    ex !is FileNotFoundException &&
                    ex !is NoSuchFileException &&
                    ex !is java.nio.file.NoSuchFileException)
        }

        /**
         * Returns true after printing a notice for an expected error kind, or false so the caller
         * treats the error as a crash. Branch order matters: FileNotFoundException and both
         * NoSuchFileException types are IOExceptions, so they must be tested before the generic
         * IOException branch.
         */
        private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
            if (ex is UserError) {
                err.println(Notice.Error(ex.prettyMessage))
            } else if (ex is ExtendedNoSuchFileException) {
                err.println(Notice.Error("File not found: ${ex.messagePlusJustification}"))

                // Reading these details may throw. A failure is only logged, so the notice above
                // still stands and the method still returns true.
                try {
                    val descriptionOfRelativePath = ex.descriptionOfRelativePath
                    val contentsOfNearestParent = ex.contentsOfNearestParent
                    val mostSimilarFileName = ex.mostSimilarFileName
                    println()
                    println("Contents of $descriptionOfRelativePath:")
                    println(contentsOfNearestParent)
                    if (mostSimilarFileName != null) {
                        println()
                        println(MimeTypedString.markdown("Did you mean **$mostSimilarFileName**?"))
                    }
                } catch (t: Exception) {
                    Logger.error(t, "Failed to compute helpful file not found message")
                }
            } else if (ex is FileNotFoundException || ex is java.nio.file.NoSuchFileException) {
                err.println(Notice.Error("File not found: ${ex.message}"))
            } else if (ex is NoSuchFileException) {
                // The message may be null here, so the file itself is shown instead.
                err.println(Notice.Error("File not found: ${ex.message ?: ex.file}"))
            } else if (ex is IOException) {
                err.println(Notice.Error("I/O Error: ${ex.message}"))
            } else {
                return false
            }
            return true
        }

        /**
         * Preserves the message's own whitespace and line breaks, but wraps long lines at the
         * terminal's current width.
         */
        internal fun prettyPrint(msg: String, t: Terminal, style: TextStyle, stream: PrintStream) {
            stream.println(t.render(
                message = style(msg),
                whitespace = Whitespace.PRE_WRAP,
                width = t.info.width,
            ))
        }

        /**
         * Walks the chain from ex.cause downward. A cause is skipped when its message equals the
         * last printed message, starting from ex's own. Bullets appear only when there are at
         * least two causes. For example, A("x") caused by B("x") caused by C("y") skips B and
         * renders C as a bulleted line.
         */
        private fun printExceptionCauses(ex: Throwable, render: (String) -> Unit) {
            val hasNestedCause = ex.cause?.cause != null
            var lastMessage: String? = ex.message
            var cause: Throwable? = ex.cause
            while (cause != null) {
                if (cause.message != lastMessage) {
                    val msg = betterExceptionMessage(cause)
                    render(if (hasNestedCause) " • $msg" else msg)

                    lastMessage = cause.message
                }
                cause = cause.cause
            }
        }

        private fun betterExceptionMessage(ex: Throwable): String {
            // Strips a trailing "Exception", then "Error", so IllegalStateException becomes
            // IllegalState before casing. If the casing conversion rejects the name, the stripped
            // name is used unchanged.
            val originalName = ex::class.java.simpleName.removeSuffix("Exception").removeSuffix("Error")
            val name = try {
                originalName.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
            } catch (e: IllegalArgumentException) {
                originalName
            }
            val message = ex.localizedMessage ?: ex.message ?: ""

            // A class named just Exception leaves a blank name, so only the message is shown. If
            // both are blank, a generic line is used. An "Assertion failed" prefix is dropped from
            // the message.
            return if (name.isBlank() && message.isNotBlank()) {
                message
            } else if (name.isBlank() && message.isBlank()) {
                "An unknown error occurred"
            } else if (message.startsWith("Assertion failed")) {
                "$name: ${message.substringAfter("Assertion failed")}"
            } else if (message.isNotBlank()) {
                "$name: $message"
            } else {
                "Error: $name"
            }
        }
    }

    override fun print(terminal: Terminal, stream: PrintStream) {
        if (PrintUtils.getFancy(terminal)) {
            prettyError(exception, terminal, stream)
        } else {
            uglyError(exception, stream)
        }
    }

    /**
     * Always uses the plain form, whatever terminal may later show it.
     */
    override fun toString() = ByteArrayOutputStream()
        .also { uglyError(exception, PrintStream(it)) }
        .toString()

    private fun prettyError(ex: Throwable, t: Terminal, stream: PrintStream) {
        // Refreshes the width first so that prettyPrint wraps to the terminal's current size.
        t.info.updateTerminalSize()
        if (printNonCrashingError(ex, stream)) {
            if (shouldDisplayCauses(ex)) {
                printExceptionCauses(ex) {
                    prettyPrint(it, t, t.theme.info, stream)
                }
            }
        } else {
            // Unexpected errors get a bold summary, then causes in the danger style, then a hint
            // that is printed without a trailing newline.
            stream.println(
                Notice.Error("Internal error: " + TextStyles.bold(betterExceptionMessage(ex)))
            )
            printExceptionCauses(ex) {
                prettyPrint(it, t, t.theme.danger, stream)
            }
            stream.print(t.render(t.theme.info("The application has crashed. Use --show-log for details.")))
        }
    }

    /**
     * Uses the same classification as prettyError, but a crash prints the complete stack trace
     * instead of the cause list.
     */
    private fun uglyError(ex: Throwable, stream: PrintStream) {
        if (printNonCrashingError(ex, stream)) {
            if (shouldDisplayCauses(ex)) {
                printExceptionCauses(ex) {
                    stream.println(it)
                }
            }
        } else {
            stream.println("Internal error. Use --show-log for details.")
            stream.print(ex.stackTraceToString())
        }
    }
}
