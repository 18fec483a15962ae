package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.impl.terminal

object PrintUtils {
  /** True when output goes to an interactive terminal that takes ANSI styles. */
  fun getFancy(terminal: Terminal) = terminal.info.outputInteractive && terminal.info.ansiLevel != AnsiLevel.NONE
}

val Terminal.fancy: Boolean get() = PrintUtils.getFancy(this)

class NoTerminalException : Exception("No interactive terminal is available")

/**
 * Shows [message] on the terminal and reads one line, or null at the end of input.
 *
 * @throws NoTerminalException when there is no interactive terminal to ask on.
 */
fun prompt(message: String): String? {
  if (!terminal.info.interactive) throw NoTerminalException()
  terminal.print("$message ")
  return terminal.readLineOrNull(false)
}
