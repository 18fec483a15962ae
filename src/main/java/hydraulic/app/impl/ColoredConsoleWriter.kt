package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import hydraulic.app.printables.fancy
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.writers.AbstractFormatPatternWriter

/**
 * A console writer, named `colored console`, that writes to stderr with errors in red and warnings in yellow on a
 * terminal.
 */
class ColoredConsoleWriter(properties: Map<String, String>) : AbstractFormatPatternWriter(properties) {
  override fun write(entry: LogEntry) {
    val text = render(entry)
    val color = when (entry.level) {
      Level.ERROR -> TextColors.red
      Level.WARN -> TextColors.yellow
      else -> null
    }
    System.err.print(if (color != null && terminal.fancy) color(text) else text)
  }

  override fun flush() = System.err.flush()

  override fun close() {}
}
