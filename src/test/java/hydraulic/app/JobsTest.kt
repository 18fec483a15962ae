/*
 * End-to-end tests that run the example program in a child JVM through ExampleRun and check its
 * exit code, stdout, stderr and log. Every run in one test shares the same work and home folders,
 * so a later run sees the logs, cache and agreement that earlier runs left behind.
 */
package hydraulic.app

import crashreceiver.startCrashReportReceiver
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test for each job in the list of jobs, run through the example program as a user runs it. */
class JobsTest {
  @TempDir
  lateinit var root: Path
  /**
   * This is lazy because JUnit injects root after the instance is built.
   */
  private val example by lazy { ExampleRun(root) }

  @Test
  fun `runs the command behind the framework's set-up`() {
    val result = example.run("a.txt", "b.txt")
    assertEquals(0, result.exit)
    // The numbers 1+2+3 from a.txt plus 10+20 from b.txt give 36.
    assertContains(result.out, "Total: 36")
    val log = example.log.readText()
    assertContains(log, "Example App 1.0 started up")
    assertTrue(log.endsWith("Exited with code 0\n"), log)
  }

  @Test
  fun `prints help and version with no set-up, and exits 2 on a parse error`() {
    assertContains(example.run("--help").out, "Usage: example")
    assertEquals("1.0", example.run("--version").out.trim())
    // Help and version finish before any set-up, so the home folder is never created.
    assertFalse(example.home.exists())
    val result = example.run("--bogus")
    assertEquals(2, result.exit)
    assertContains(result.err, "Unknown option: '--bogus'")
  }

  @Test
  fun `shows the last log`() {
    example.run("a.txt")
    // Only the last --show-log counts, so the default view is shown, and the child has no
    // terminal, so no ANSI escapes appear.
    val result = example.run("--show-log=error", "--show-log")
    assertEquals(0, result.exit)
    assertContains(result.out, "Exited with code 0")
    assertFalse(result.out.contains('\u001b'))
  }

  @Test
  fun `offers a crash report, sends it later, or says where to send the log`() {
    val reports = root.resolve("reports")
    // Port 0 lets the receiver choose a free port, which the program then reads from its
    // crash-report variable.
    val server = startCrashReportReceiver(0, reports)
    try {
      val env = ExampleRun.AGREED + ("EXAMPLE_APP_CRASH_REPORT_URL" to "http://localhost:${server.address.port}/")
      val crash = example.run("bad.txt", env = env)
      assertEquals(1, crash.exit)
      assertContains(crash.out, "To submit a crash report, use --show-log=report.")
      // This run posts the failed run's log, and the receiver keeps exactly one report, which
      // starts with the vendor, name and version User-Agent.
      assertContains(example.run("--show-log=report", env = env).out, "Crash report sent successfully.")
      val report = reports.listDirectoryEntries().single().readText()
      assertTrue(report.startsWith("User-Agent: Example Vendor Example App 1.0\n"), report)
      assertContains(report, "Exited with code 1")
    } finally {
      server.stop(0)
    }
    // With no crash-report URL set, the failure points to the log file for a bug report instead.
    val result = example.run("bad.txt")
    assertContains(result.out, "Please submit a bug report with the log file below:\n${example.log}")
  }

  @Test
  fun `renders user, file and internal errors`() {
    val userError = example.run()
    assertEquals(2, userError.exit)
    assertContains(userError.err, "Error: Name at least one text file of numbers to sum.")
    val missing = example.run("a.tx")
    assertEquals(2, missing.exit)
    assertContains(missing.err, "Error: File not found: a.tx")
    // The working folder is listed in sorted order, and "a.tx" is one edit from "a.txt", within
    // the limit of 2, so it is suggested.
    assertContains(missing.out, "Contents of the current directory:\na.txt\nb.txt\nbad.txt\n")
    assertContains(missing.out, "Did you mean **a.txt**?")
    val internal = example.run("bad.txt")
    assertEquals(1, internal.exit)
    // The "x" in bad.txt is neither a user error nor an I/O error, so the run exits 1 with a short
    // hint.
    assertContains(internal.err, "Internal error. Use --show-log for details.\njava.lang.NumberFormatException")
  }

  @Test
  fun `logs to the console with -vv and to a log file with the home folder redacted`() {
    // The missing path lies inside the child's home folder, so the log must show it as
    // ~/missing.txt.
    val result = example.run("-vv", example.home.resolve("missing.txt").toString())
    assertContains(result.err, "DEBUG: Example App 1.0 started up")
    val log = example.log.readText()
    assertContains(log, "ExtendedNoSuchFileException: ~/missing.txt")
    assertFalse(log.contains(example.home.toString()), log)
  }

  @Test
  fun `asks for the licence agreement and tells how to agree without a terminal`() {
    // The empty env removes the agreement variable, and with no terminal to ask on the program
    // exits 2 with instructions.
    val result = example.run("a.txt", env = emptyMap())
    assertEquals(2, result.exit)
    assertContains(result.out, "Example App license agreement, version 1")
    assertContains(result.out, "Use the --agree-to-license=1 flag or set EXAMPLE_APP_AGREE_TO_LICENSE=1")
    assertEquals(0, example.run("--agree-to-license=1", "a.txt", env = emptyMap()).exit)
    assertEquals(0, example.run("a.txt", env = emptyMap()).exit)
  }

  @Test
  fun `shows the legal notices`() {
    val result = example.run("--show-legal")
    assertEquals(0, result.exit)
    assertContains(result.out, "The Example App uses these components under their licenses:")
  }

  @Test
  fun `reports progress as plain lines and to the log`() {
    val result = example.run("a.txt", "b.txt")
    assertContains(result.out, "Started: a.txt\nFinished: a.txt\nStarted: b.txt\nFinished: b.txt\nTotal: 36")
    assertContains(example.log.readText(), "Progress: b.txt: 2 of 2")
  }
}
