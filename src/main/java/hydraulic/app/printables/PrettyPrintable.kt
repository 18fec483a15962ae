package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import java.io.PrintStream

/**
 * An object that prints itself in a styled form when it is printed to System.out or System.err. Implementers
 * override `toString()` for the plain form.
 */
interface PrettyPrintable {
  fun print(terminal: Terminal, stream: PrintStream)
}
