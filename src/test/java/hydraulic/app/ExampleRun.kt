package hydraulic.app

import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** What a run of the example program printed, and its exit code. */
class RunResult(val out: String, val err: String, val exit: Int)

/**
 * Runs the example program as a user does, in a child JVM with no terminal, in a folder of its own with `a.txt`
 * (1, 2, 3), `b.txt` (10, 20) and `bad.txt`, and with its own home folder.
 */
class ExampleRun(private val root: Path) {
  val dir: Path = root.resolve("work").createDirectories()
  val home: Path = root.resolve("home")
  val log: Path get() = home.resolve(".example-app/logs/log.latest.txt")

  init {
    dir.resolve("a.txt").writeText("1\n2\n3\n")
    dir.resolve("b.txt").writeText("10\n20\n")
    dir.resolve("bad.txt").writeText("1\nx\n")
  }

  /** Agrees to the licence through the program's variable unless [env] says otherwise; [firstOnClassPath] comes first. */
  fun run(vararg args: String, env: Map<String, String> = AGREED, firstOnClassPath: Path? = null): RunResult {
    val classPath = listOfNotNull(firstOnClassPath, Path.of("target/classes"), Path.of("target/example-classes"))
      .joinToString(File.pathSeparator) { it.toAbsolutePath().toString() } +
      File.pathSeparator + Path.of("target/classpath.txt").readText().trim()
    val out = File.createTempFile("out", ".txt", root.toFile())
    val err = File.createTempFile("err", ".txt", root.toFile())
    val process = ProcessBuilder(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Duser.home=$home", "-cp", classPath, "example.ExampleAppKt", *args
    ).directory(dir.toFile())
      .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
      .redirectOutput(out).redirectError(err)
      .apply { environment().keys.removeIf { it.startsWith("EXAMPLE_APP_") || it == "LOGGING" } }
      .apply { environment().putAll(env) }
      .start()
    check(process.waitFor(2, TimeUnit.MINUTES)) { "The example program didn't finish" }
    return RunResult(out.readText(), err.readText(), process.exitValue()).also { out.delete(); err.delete() }
  }

  companion object {
    val AGREED = mapOf("EXAMPLE_APP_AGREE_TO_LICENSE" to "1")
  }
}
