package hydraulic.app

import hydraulic.app.impl.AppFrameworkInstance
import hydraulic.app.impl.ExceptionHandler
import hydraulic.app.impl.InternalAccess
import hydraulic.app.impl.mainReachedAt
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.isDirectory
import picocli.CommandLine
import picocli.CommandLine.Model.OptionSpec

/**
 * The base class of a program built on the framework. The subclass carries picocli's `@Command`, is a
 * [Runnable] or [java.util.concurrent.Callable], and its `main` calls [runApplication].
 */
abstract class Application(override val applicationMetadata: Metadata) : InternalAccess {
  data class Metadata(
    val displayName: String,
    val version: String,
    val vendor: String,
    /** Whether a person reads standard output, so that plain progress lines are useful there. */
    val stdOutIsForHumans: Boolean = true,
    val bugSubmissionURL: URI? = null,
    val crashReportURL: URI? = null,
  )

  @field:CommandLine.Mixin
  override val baseFlags = BaseFlags()

  /** Whether a failure offers to send a crash report or says where to submit a bug report. */
  open val crashReportEnabled = true

  /** The program's environment variable for [name]: "Example App" and `X` give `EXAMPLE_APP_X`. */
  fun appVarName(name: String) =
    applicationMetadata.displayName.uppercase().replace(Regex("[^A-Z0-9]+"), "_") + "_" + name

  private val home: Path
    get() = Path.of(
      System.getProperty("user.home"),
      "." + applicationMetadata.displayName.lowercase().replace(Regex("[^a-z0-9]+"), "-")
    )

  override val pathToLogging: Path get() = home.resolve("logs")
  override val pathToCache: Path get() = home.resolve("cache")
  override val pathToPersistentData: Path get() = home.resolve("data")
  override val pathToConfiguration: Path get() = home.resolve("config")

  /** The folder that the program's classes were loaded from, or that holds its jar. */
  override val pathToAppFiles: Path
    get() = Path.of(javaClass.protectionDomain.codeSource.location.toURI()).let { if (it.isDirectory()) it else it.parent }

  override fun preprocessArgs() {}
  override fun init() {}
  override fun close() {}
}

/**
 * Runs [app] with the command line [args] and exits the process with its exit code.
 */
fun runApplication(app: Application, args: Array<String>) {
  mainReachedAt = System.nanoTime()
  val instance = AppFrameworkInstance(app, app.applicationMetadata)
  val commandLine = CommandLine(app)
    .setExecutionStrategy(instance)
    .setExecutionExceptionHandler(ExceptionHandler(instance))
  commandLine.commandSpec.mixinStandardHelpOptions(true).version(app.applicationMetadata.version)
  commandLine.commandSpec.parser().collectErrors(true)
  if (instance.hasEULA) {
    commandLine.commandSpec.addOption(
      OptionSpec.builder("--agree-to-license").paramLabel("<version>").type(Int::class.java)
        .description("Agrees to the given version of the license agreement.").build()
    )
  }
  instance.finish(commandLine.execute(*instance.previewArgs(args)))
}
