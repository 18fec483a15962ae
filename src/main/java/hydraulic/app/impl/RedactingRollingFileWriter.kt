package hydraulic.app.impl

import org.tinylog.configuration.Configuration
import org.tinylog.core.LogEntry
import org.tinylog.pattern.FormatPatternParser
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

/**
 * tinylog's rolling file writer, named `redacting rolling file`, that replaces the user's home folder by `~` in each
 * entry's message and exception before it is written, since the log is what a crash report sends.
 */
class RedactingRollingFileWriter private constructor(private val delegate: RollingFileWriter) : Writer by delegate {
  constructor(properties: Map<String, String>) : this(RollingFileWriter(properties))

  private val messageAndException = FormatPatternParser(Configuration.get("exception")).parse("{message}")
  private val home = System.getProperty("user.home")

  override fun write(entry: LogEntry) {
    val text = StringBuilder().also { messageAndException.render(entry, it) }.toString().replace(home, "~")
    delegate.write(entry.run {
      LogEntry(timestamp, thread, context, className, methodName, fileName, lineNumber, tag, level, text, null)
    })
  }
}
