/*
 * Prints a message behind an "Error" or "Info" label. On a fancy terminal the label is bold and
 * styled by the theme, and otherwise the plain "Label: message" form is printed.
 */
package hydraulic.types.printables

import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import java.io.PrintStream

/**
 * A message behind an error or info marker.
 */
sealed class Notice(private val label: String, val message: String) : PrettyPrintable {
  class Error(message: String) : Notice("Error", message)
  class Info(message: String) : Notice("Info", message)

  override fun print(terminal: Terminal, stream: PrintStream) {
    if (terminal.fancy) {
      // Error takes the theme's danger style, and Info, the only other subclass, takes info.
      val style = if (this is Error) terminal.theme.danger else terminal.theme.info
      stream.print(terminal.render((style + TextStyles.bold)("$label:") + " " + message))
    } else {
      stream.print(toString())
    }
  }

  override fun toString() = "$label: $message"
}
