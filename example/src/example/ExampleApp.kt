/*
 * Sums the whole numbers in the files named on the command line and reports each file's progress
 * to the framework's global tracker. runApplication handles parsing, set-up, errors and the exit
 * code.
 */
package example

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.Application
import hydraulic.app.impl.getGlobalTracker
import hydraulic.app.runApplication
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.readLines
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters

/**
 * An example program built on the framework: sums the whole numbers, one a line, in the text files named on its
 * command line. Crash reports go to EXAMPLE_APP_CRASH_REPORT_URL, bug reports to EXAMPLE_APP_BUG_SUBMISSION_URL.
 */
@Command(name = "example", description = ["Sums the whole numbers, one a line, in the given text files."])
class ExampleApp : Application(
  Metadata(
    displayName = "Example App",
    version = "1.0",
    vendor = "Example Vendor",
    bugSubmissionURL = System.getenv("EXAMPLE_APP_BUG_SUBMISSION_URL")?.let(URI::create),
    crashReportURL = System.getenv("EXAMPLE_APP_CRASH_REPORT_URL")?.let(URI::create),
  )
), Callable<Int> {
  @Parameters(paramLabel = "FILE", description = ["Text files with one whole number a line."])
  var files: List<Path> = emptyList()

  override fun call(): Int {
    // With no arguments picocli leaves files empty, and this UserError becomes an error notice
    // with exit code 2.
    if (files.isEmpty()) throw UserError("Name at least one text file of numbers to sum.")
    var total = 0L
    for (file in files) {
      // The check runs before reading, so a missing name fails with ExtendedNoSuchFileException,
      // which can suggest a nearby file name.
      if (file.notExists()) throw ExtendedNoSuchFileException(file, "a text file of numbers to sum")
      val lines = file.readLines().filter { it.isNotBlank() }
      // This sets how many lines pass between reports: 250 lines give step 2, so 125 reports, and
      // fewer than 200 lines give step 1, so one report a line.
      val step = maxOf(1, lines.size / 100)
      lines.forEachIndexed { i, line ->
        total += line.trim().toLong()
        // The second test always reports the last line, so completed reaches expected even when
        // the count isn't a multiple of step.
        if ((i + 1) % step == 0 || i + 1 == lines.size) {
          getGlobalTracker().report(ProgressReport.of(file.name, i + 1L, lines.size.toLong()))
        }
      }
    }
    println("Total: $total")
    return 0
  }
}

fun main(args: Array<String>) = runApplication(ExampleApp(), args)
