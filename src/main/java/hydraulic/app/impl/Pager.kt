package hydraulic.app.impl

import java.io.BufferedWriter
import java.io.File
import java.io.InputStream
import java.nio.file.Path

import kotlin.io.use

import org.jline.builtins.Less
import org.jline.builtins.Options
import org.jline.builtins.Source
import org.jline.terminal.TerminalBuilder

fun pager(fileName: String = "File", startAtEnd: Boolean = false, showLineNumbers: Boolean = false, wrapLines: Boolean = false, block: BufferedWriter.() -> Unit) {

  // Content goes to a temp file first and is then paged. The finally block deletes the file even
  // if writing or paging throws.
  TerminalBuilder.builder().build().use { terminal ->
    val file = File.createTempFile("tmp-pager", null)
    try {
      // Uses the terminal's encoding, so Less decodes the bytes as they were written.
      file.outputStream().writer(terminal.encoding()).buffered().use(block)
      // "-S" chops long lines instead of wrapping them, and "-N" shows line numbers.
      val options = Options.compile(Less.usage()).parse(
          listOfNotNull(
              if(wrapLines) null else "-S",
              if(showLineNumbers) "-N" else null,
          ))

      file.inputStream().use { file ->

        Less(terminal, Path.of("."), options).run(mutableListOf(object : Source {
          override fun getName(): String? = fileName

          override fun read(): InputStream = file

          override fun lines(): Long? = null

        }))
      }
    }
    finally {
        file.delete()
      }
    }
  }
