package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.Theme
import com.github.ajalt.mordant.terminal.PrintRequest
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalInterface
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import java.io.PrintStream

/** Printed by the global progress tracker when it closes, to close the UI progress tracker. */
internal object CloseUIProgress {
  override fun toString() = ""
}

private val originalOut: PrintStream = System.out
private val originalErr: PrintStream = System.err

/** The process's terminal, made by [initializeTerminalAccess]. Its own output goes to the original stdout and stderr. */
internal lateinit var terminal: Terminal

internal var uiProgressTracker: UIProgressTracker = IgnoreUIProgress

/**
 * Makes the process's terminal and UI progress tracker, and routes System.out and System.err through them.
 */
internal fun initializeTerminalAccess(stdOutIsForHumans: Boolean) {
  val detected = Terminal()
  val terminalInterface = object : TerminalInterface {
    override val info = detected.info

    override fun readLineOrNull(hideInput: Boolean) = detected.readLineOrNull(hideInput)

    override fun completePrintRequest(request: PrintRequest) {
      val stream = if (request.stderr) originalErr else originalOut
      if (request.trailingLinebreak) stream.println(request.text) else stream.print(request.text)
      stream.flush()
    }
  }
  terminal = Terminal(Theme(Theme.Default, TerminalThemeSetup), terminalInterface)
  uiProgressTracker = UIProgressTrackerImpl(terminal, stdOutIsForHumans)
  System.setOut(RoutingPrintStream(originalOut))
  System.setErr(RoutingPrintStream(originalErr))
}

/**
 * Hands progress to the UI progress tracker, prints [PrettyPrintable]s and markdown in their terminal form, and
 * keeps all other output out of the progress animation.
 */
private class RoutingPrintStream(original: PrintStream) : PrintStream(original, true) {
  override fun print(obj: Any?) = when (obj) {
    is UIProgress -> uiProgressTracker.report(obj)
    CloseUIProgress -> uiProgressTracker.close()
    is PrettyPrintable -> outsideProgress { obj.print(terminal, this) }
    is MimeTypedString -> if (obj.mimeType == MimeTypedString.MARKDOWN && terminal.fancy) {
      print(terminal.render(Markdown(obj.content)))
    } else {
      print(obj.content)
    }
    else -> super.print(obj)
  }

  override fun println(obj: Any?) = outsideProgress {
    print(obj)
    println()
  }

  override fun write(b: Int) = outsideProgress { super.write(b) }

  override fun write(buf: ByteArray, off: Int, len: Int) = outsideProgress { super.write(buf, off, len) }

  private fun outsideProgress(block: () -> Unit) = synchronized(this) {
    uiProgressTracker.suppressProgressTerminalIO()
    try {
      block()
    } finally {
      uiProgressTracker.resumeProgressTerminalIO()
    }
  }
}
