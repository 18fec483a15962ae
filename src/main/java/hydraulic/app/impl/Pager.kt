/*
 * Writes the caller's text into a temporary file and shows it in a JLine less pager on a newly
 * built terminal. The temporary file is deleted afterwards, even if writing or paging fails.
 */
package hydraulic.app.impl

import java.io.BufferedWriter
import java.io.File
import java.io.InputStream
import java.nio.file.Path

import org.jline.builtins.Less
import org.jline.builtins.Options
import org.jline.builtins.Source
import org.jline.terminal.TerminalBuilder

fun pager(fileName: String = "File", startAtEnd: Boolean = false, showLineNumbers: Boolean = false, wrap: Boolean = false, block: (BufferedWriter) -> Unit) {

  TerminalBuilder.builder().build().use { terminal ->
    val file = File.createTempFile("tmp-pager", null)
    try {
      // The terminal's encoding is used so that less decodes the same bytes, and the writer is
      // closed before less opens the file.
      file.outputStream().writer(terminal.encoding()).buffered().use(block)
      // -S turns wrapping off and -N shows line numbers.
      val options = Options.compile(Less.usage()).parse(
          listOfNotNull(
              if(wrap) null else "-S",
              if(showLineNumbers) "-N" else null,
          ))

      val lineCount = if (startAtEnd) file.useLines { it.count() } else 0
      file.inputStream().use { input ->

        // Less has no option to open at the end, so the first line shown is moved to the last page once the text is open.
        val less = object : Less(terminal, Path.of("."), options) {
          override fun openSource() {
            super.openSource()
            if (startAtEnd) firstLineToDisplay = maxOf(0, lineCount - (terminal.height - 1))
          }
        }
        less.run(mutableListOf<Source>(object : Source {
          override fun getName(): String? = fileName

          override fun read(): InputStream = input

          override fun lines(): Long? = null

        }))
      }
    }
    finally {
        file.delete()
      }
    }
  }
