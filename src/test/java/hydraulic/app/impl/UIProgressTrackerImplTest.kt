/*
 * Checks that suppressProgressTerminalIO calls nest: reports are dropped until each suppress has a
 * matching resumeProgressTerminalIO, and a resume with none outstanding throws.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.progress.api.ProgressReport
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class UIProgressTrackerImplTest {
  @Test
  fun `reports are dropped while suppressed, until the last nested resume, and a lone resume throws`() {
    val tracker = UIProgressTrackerImpl(Terminal(interactive = false), stdOutIsForHumans = true)
    val printed = ByteArrayOutputStream()
    val stdout = System.out
    // The tracker's lines go to System.out, so the stream is captured here and restored in
    // finally, even if a call throws, so later code does not write into this buffer.
    System.setOut(PrintStream(printed, true))
    try {
      tracker.suppressProgressTerminalIO()
      tracker.suppressProgressTerminalIO()
      tracker.report(ProgressReport.of("dropped", 0, 1))
      tracker.resumeProgressTerminalIO()
      tracker.report(ProgressReport.of("dropped too", 0, 1))
      tracker.resumeProgressTerminalIO()
      tracker.report(ProgressReport.of("shown", 0, 1))
    } finally {
      System.setOut(stdout)
    }
    // Only the report made after the second resume appears.
    assertEquals("Started: shown\n", printed.toString())
    assertFailsWith<IllegalStateException> { tracker.resumeProgressTerminalIO() }
  }
}
