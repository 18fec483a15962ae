/*
 * In-process tests of how the framework previews arguments and maps exceptions to exit codes,
 * using a minimal Runnable app whose command does nothing.
 */
package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.utils.error.UserError
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.NoSuchFileException
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import picocli.CommandLine
import picocli.CommandLine.Command

class AppFrameworkInstanceTest {
  @Command(name = "test")
  class TestApp : Application(Metadata("Test App", "1", "Test Vendor")), Runnable {
    override fun run() {}
  }

  private val app = TestApp()
  private val instance = AppFrameworkInstance(app, app.applicationMetadata)

  @Test
  fun `previewArgs keeps only the last --show-log, and a separate value in place`() {
    // A --show-log followed by a separate value is dropped, but "x" stays as an argument, and only
    // the final --show-log=error is kept.
    assertEquals(
      listOf("x", "--show-log=error"),
      instance.previewArgs(arrayOf("--show-log", "x", "--show-log=error")).toList()
    )
    // Here the last is a bare --show-log, so it replaces the earlier --show-log=report.
    assertEquals(listOf("a", "--show-log"), instance.previewArgs(arrayOf("--show-log=report", "a", "--show-log")).toList())
  }

  @Test
  fun `user and I-O errors exit 2, others 1, after one wrapper is taken off`() {
    assertEquals(2, ExceptionHandler.exitCode(UserError("wrong")))
    assertEquals(2, ExceptionHandler.exitCode(NoSuchFileException("f")))
    assertEquals(2, ExceptionHandler.exitCode(IOException("disk")))
    assertEquals(1, ExceptionHandler.exitCode(IllegalStateException("bug")))

    val handler = ExceptionHandler(instance)
    val parseResult = CommandLine(app).parseArgs()
    // picocli wraps a command's failure in ExecutionException, and the handler takes off one
    // wrapper, so the inner UserError still gives 2.
    val wrapped = CommandLine.ExecutionException(CommandLine(app), "wrapper", UserError("wrong"))
    assertEquals(2, handler.handleExecutionException(wrapped, null, parseResult))
    assertEquals(2, handler.handleExecutionException(UncheckedIOException(IOException("disk")), null, parseResult))
    assertEquals(1, handler.handleExecutionException(IllegalStateException("bug"), null, parseResult))
    // An ExecutionException with no cause gives -99, not the 1 of other failures.
    assertEquals(-99, handler.handleExecutionException(java.util.concurrent.ExecutionException(null), null, parseResult))
  }
}
