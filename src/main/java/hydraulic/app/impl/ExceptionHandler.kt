/*
 * Reports failures from picocli command runs and from any thread that has no handler of its own.
 * Wrapper exceptions are unwrapped and the real cause is printed to stderr, logged, and turned
 * into an exit code. Before logging, each ExtendedNoSuchFileException in the cause chain is told
 * which application directories may have their contents logged. The cache and persistent-data
 * paths are read under runCatching, so if either lookup throws, that directory is simply left out.
 */
package hydraulic.app.impl

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.io.UncheckedIOException

import org.tinylog.kotlin.Logger

import picocli.CommandLine

internal class ExceptionHandler(private val instance: AppFrameworkInstance)
  : CommandLine.IExecutionExceptionHandler,
    Thread.UncaughtExceptionHandler
{

  init {
    // Registration happens on construction, so creating another instance replaces this one as the
    // JVM default.
    Thread.setDefaultUncaughtExceptionHandler(this)
  }

  private fun prepareExceptionForLogging(e: Throwable) {
    var ex: Throwable? = e
    // The whole cause chain is walked, so a wrapped missing-file error still gets the directory
    // set.
    while(ex != null) {
      when(ex) {
        is ExtendedNoSuchFileException -> {
          ex.setParentsInWhichContentsLoggingIsOK(setOfNotNull(
              instance.app.pathToLogging,
              runCatching { instance.app.pathToCache }.getOrNull(),
              runCatching { instance.app.pathToPersistentData }.getOrNull(),
              instance.app.pathToConfiguration,
          ))
        }
        else -> {}
      }
      ex = ex.cause
    }
  }

  override fun uncaughtException(t: Thread, e: Throwable) {
    prepareExceptionForLogging(e)
    Logger.error(e, "Uncaught exception in ${t.name} (TID ${t.id})")
  }

  override fun handleExecutionException(originalEx: Exception, cmd: CommandLine?, parseResult: CommandLine.ParseResult): Int {
    try {

      // Only one wrapper layer is removed: an ExecutionException wrapping an UncheckedIOException
      // yields the UncheckedIOException itself.
      val cause = when(originalEx) {
        is CommandLine.ExecutionException,
        is java.util.concurrent.ExecutionException,
          -> originalEx.cause !!

        is UncheckedIOException -> originalEx.cause !!

        else                    -> originalEx
      }

      System.err.println(RenderableException(cause))

      when(cause) {
        is UserError -> {
          prepareExceptionForLogging(cause)
          // substringAfter keeps only the trace text after the message, so the log does not repeat
          // the class-name header.
          Logger.error("User error, reported on the console:\n" + cause.message + cause.stackTraceToString().substringAfter(cause.message !!))
        }

        else         -> uncaughtException(Thread.currentThread(), cause)
      }

      return exitCode(cause)
    }
    catch(e: Throwable) {
      e.printStackTrace(System.err)
      // Any failure while reporting returns -99, which is distinct from the normal codes 1 and 2.
      return - 99
    }
  }

  companion object {
    /**
     * Gives 2 for user errors and any IOException, including the missing-file types, and 1 for
     * everything else.
     */
    fun exitCode(ex: Throwable): Int =
        when(ex) {
          is UserError,
          is java.io.FileNotFoundException,
          is java.nio.file.NoSuchFileException,
          is kotlin.io.NoSuchFileException,
          is java.io.IOException,
              -> 2
          else -> 1
        }

  }
}
