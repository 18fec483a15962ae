/*
 * Runs the command-line startup and shutdown sequence around an application that picocli
 * dispatches to. `execute` handles the help, version and `--show-log` shortcuts first. Otherwise
 * it configures tinylog, logs a startup summary, prepares the cache directory, shows legal notices
 * and the license agreement, and then runs the parsed command while the app is held open. `finish`
 * is the exit path: it shuts logging down once, may show the log or offer a crash report, and then
 * ends the process. Log pages are colorized by parsing lines in the same layout that
 * `setupTinyLog` configures for its file writer.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.Application
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.app.printables.prompt
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.hashing.hashToHSLColor
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.BufferedWriter
import java.io.PrintStream
import java.io.StringReader
import java.lang.management.ManagementFactory
import java.net.http.HttpRequest
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.bufferedReader
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isReadable
import kotlin.io.path.notExists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.io.path.writer
import kotlin.system.exitProcess
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import picocli.CommandLine
import picocli.CommandLine.IExecutionStrategy
import picocli.CommandLine.MissingParameterException
import picocli.CommandLine.ParseResult

/**
 * Picocli [IExecutionStrategy] that prepares logging, the cache directory, legal notices and the license
 * agreement before running the application, and handles crash reporting when the process finishes.
 */
internal class AppFrameworkInstance(
    internal val app: InternalAccess,
    private val metadata: Application.Metadata
): IExecutionStrategy {

  /** Tells the user where to submit a bug report and which log file to attach. */
  private val bugReportMessage by lazy {
    // The same file that `setupTinyLog` names as the writer's `latest` copy and that
    // `shutdownLogging` appends the exit code to.
    val path = app.pathToLogging.resolve("log.latest.txt")
    // When there is no bug submission URL, this part is an empty string and the sentence reads
    // "submit a bug report with the log file below". Otherwise the link target keeps the full URL,
    // while the visible text drops a leading "mailto:".
    val bugSubmissionMessage = app.applicationMetadata.bugSubmissionURL?.let {
      val link = TextStyles.hyperlink(it.toString())
      "to " + link(it.toString().removePrefix("mailto:")) + " "
    } ?: ""
    "submit a bug report ${bugSubmissionMessage}with the log file below:\n$path"
  }

  /** Lazy initialized by [logStartupMessage]. */
  internal var startupMessage = "WARNING: startup message not initialized!"

  /**
   * Set only after `Configuration.replace` succeeds, so `finish` does not try to shut down a
   * logging provider that was never configured.
   */
  private var loggingInitialized = false

  /**
   * Appended last in `setupTinyLog`. Since `Properties.load` keeps the last value for a repeated
   * key, any key in this file overrides the built-in and classpath settings.
   */
  private val tinyLogOverrideFile = app.pathToLogging.resolve("logging.txt")

  /**
   * Returns the exit code of the command. Startup failures are turned into an exit code by
   * `ExceptionHandler` instead of being propagated.
   */
  override fun execute(parseResult: ParseResult): Int {
    Thread.currentThread().name = metadata.displayName + " main thread"

    // Don't do anything other than print help/version information if that was requested.
    if (parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested) {
      // Returns before terminal access, logging or the user agent are set up, so help and version
      // output have no side effects.
      return CommandLine.RunLast().execute(parseResult)
    }

    // Must run before anything below that prompts or prints `PrettyPrintable` values.
    initializeTerminalAccess(metadata.stdOutIsForHumans)
    HTTP.setDefaultUserAgent("${metadata.vendor} ${metadata.displayName} ${metadata.version}")

    // The "<default>" value means the flag was given without a value. Its parse errors are
    // checked, but missing required parameters are ignored because the command itself will not
    // run.
    if (app.baseFlags.showLog == "<default>") {
      // They have just done `app --show-log` as the last flag.
      // Maybe they're missing required args, but we don't care about that as we're not
      // actually going to run the app.
      parseResult.errors()
        .filterNot { it is MissingParameterException }
        .checkParseErrors()
      displayLastLogFile(startAtEnd = false)
      return 0
    } else if (app.baseFlags.showLog == "report") {
      parseResult.errors()
        .filterNot { it is MissingParameterException }
        .checkParseErrors()
      sendCrashReport()
      return 0
    }

    // Throw the first parse error, with any others attached as suppressed exceptions.
    parseResult.errors()
      .checkParseErrors()

    // The order matters: tinylog must be configured before the first log call, because
    // `Configuration.replace` fails once logging is in use. The EULA must be accepted before
    // `app.init` runs.
    try {
      app.preprocessArgs()
      setupTinyLog()
      logStartupMessage(parseResult)
      maybeCreateCacheDirectory()
      Logger.trace { "Reached app startup in ${secondsSinceMainWasReached()} seconds." }
      maybeDisplayThirdPartyLegalNotices()
      maybeShowEULA(parseResult)
      app.init()
    } catch (e: Exception) {
      ExceptionHandler(this).handleExecutionException(e, null, parseResult)
      return ExceptionHandler.exitCode(e)
    }
    // `use` closes the application after the command returns or throws.
    return app.use {
      // Enter the application's entry point via Picocli which will handle any further command routing.
      CommandLine.RunLast().execute(parseResult)
    }
  }

  /**
   * Does nothing on an empty list. Otherwise it throws the first error with every other error
   * attached as suppressed, e.g. three errors become one exception with two suppressed.
   */
  private fun List<Exception>.checkParseErrors() {
    if (isEmpty()) return
    val firstError = first()
    drop(1).forEach { firstError.addSuppressed(it) }
    throw firstError
  }

  /**
   * Accessing or creating the cache path may throw `UnsupportedOperationException`. That is
   * swallowed so startup continues without a cache directory, matching the "<unused>" fallback in
   * the startup message.
   */
  private fun maybeCreateCacheDirectory() {
    try {
      if (app.pathToCache.notExists()) {
        app.pathToCache.createDirectories()
      }
    } catch (e: UnsupportedOperationException) {
    }
  }

  /**
   * Never returns: every path ends in `exitProcess`, either with `exitCode` or with -99 if a
   * thread throws uncaught during shutdown.
   */
  fun finish(exitCode: Int) {
    closeGlobalProgressTracker()

    // Make sure any uncaught exception from here on terminates the process.
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
      System.err.println("Uncaught exception in ${thread.name} (TID ${thread.id})")
      e.printStackTrace(System.err)
      exitProcess(-99)
    }

    // Runs before the log is displayed or sent, so the file already contains its final "Exited
    // with code" line.
    if (loggingInitialized) shutdownLogging(exitCode)

    // Exit codes 0 and 2 skip log display and crash reporting. Any other code leads to those
    // steps.
    if (exitCode != 0 && exitCode != 2) {
      if (app.baseFlags.showLog == "error") {
        displayLastLogFile(startAtEnd = true)
      }

      if ((app as Application).crashReportEnabled) {
        if (app.applicationMetadata.crashReportURL != null) {
          try {
            // Normalizes the answer, so " 'Y' " becomes "y". A null response counts as declining.
            val response = prompt("To submit a crash report, please type 'y' and press enter.")
              ?.trim()?.removeSurrounding("'")?.lowercase()
            if (response == "y") {
              sendCrashReport()
            } else {
              println("Crash report not sent. You can use --show-log=report to submit it later.")
            }
          } catch (_: NoTerminalException) {
            println("To submit a crash report, use --show-log=report.")
          }
        } else {
          println("\nPlease $bugReportMessage")
        }
      }
    }

    exitProcess(exitCode)
  }



  /**
   * Allows the user to invoke this from the command line at a later time, in case their crash report
   * submission failed.
   */
  private fun sendCrashReport() {
    if (app.applicationMetadata.crashReportURL == null) {
      println("Please $bugReportMessage")
      return
    }

    println("Sending crash report...")
    val path = app.pathToLogging.resolve("log.latest.txt")
    // Uploads the latest log file as the request body. Any status below 300 counts as success;
    // anything else prints the bug report instructions to stderr.
    val code = postToCrashHandlerURL(app as Application, HttpRequest.BodyPublishers.ofFile(path))
    if (code < 300) {
      println("Crash report sent successfully.")
    } else {
      System.err.println("Failed to send crash report (HTTP status $code). Please $bugReportMessage")
    }
  }

  private fun getLogFile(): Path {
    // "{count}" is left as a placeholder for the rolling writer to fill in. The startup message
    // replaces it with "latest" to show the file name the user will find.
    return app.pathToLogging.resolve("log.{count}.txt")
  }

  private fun logStartupMessage(parseResult: ParseResult) {
    // Joins multi-line values with a "|" margin, so that `trimMargin` lines up continuation lines
    // under the value column instead of the left edge.
    fun List<String>.indent() = joinToString("\n|                     ")

    // The lambda runs only if debug logging is enabled. Otherwise `startupMessage` keeps its
    // warning default.
    Logger.debug {
      val time = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME)
      startupMessage = """
                |${metadata.displayName} ${metadata.version} started up at $time
                |• Command line:      ${parseResult.expandedArgs().indent()} 
                |• Working directory: ${Path.of(".").toAbsolutePath().normalize()}
                |• JVM arguments:     ${ManagementFactory.getRuntimeMXBean().inputArguments.indent()}
                |• JVM info:          ${System.getProperty("java.vm.vendor")} ${
        System.getProperty(
          "java.version"
        )
      } (${System.getProperty("java.vendor.version")})
                |• Running on:        ${System.getProperty("os.name")} ${System.getProperty("os.version")} ${
        System.getProperty(
          "os.arch"
        )
      }
                |• Config path:       ${app.pathToConfiguration}
                |• Cache path:        ${kotlin.runCatching { app.pathToCache.toString() }.getOrDefault("<unused>")}
                |• Logging to:        ${getLogFile().toString().replace("{count}", "latest")}
                |You may specify TinyLog logging configuration in $tinyLogOverrideFile (see https://tinylog.org/v2/configuration/).
                |
            """.trimMargin()

      startupMessage
    }
  }

  private fun setupTinyLog() {
    // Backslashes are doubled because `Properties.load` treats a backslash as an escape, which
    // would otherwise eat the separators in Windows paths.
    val logFile = getLogFile().toString().replace("\\", "\\\\")
    val logFileFiltered = app.pathToLogging.resolve("log.latest.txt").toString().replace("\\", "\\\\")

    // See https://tinylog.org/v2/configuration/
    val levelEnv = System.getenv("LOGGING") ?: "debug"

    // Probes a fresh stack trace: if every frame has a file name, log lines show file:line;
    // otherwise they fall back to the class name.
    val thisPlatformHasSourceInStacktrace = Throwable().stackTrace.all { it.fileName != null }
    var config = """
            # Normal logging to a file, viewable with --show-log. 20 logs are kept and old logs are deleted.
            writer1 = redacting rolling file
            writer1.level = $levelEnv
            writer1.format = {L{level-code} {T{thread-id}|min-size=4} {uptime: HH:mm:ss.SS} [{context: scope-name}] ${
      if (thisPlatformHasSourceInStacktrace) "{file}:{line}" else "{class-name}"
    }|min-size=48}{pipe}  {message|indent=2}  
            writer1.file = $logFile
            writer1.latest = $logFileFiltered
            writer1.policies = startup
            writer1.locale = en_US
            writer1.charset = UTF-8
            writer1.backups = 20

            # We'll handle shutdown ourselves thanks.
            autoshutdown = false
            
            # Cleaner error messages.
            exception = strip: jdk.internal
        """

    // One entry per verbosity flag: one gives info, two give debug, three or more give trace on a
    // second, console writer. The file writer's level stays governed by the LOGGING environment
    // variable, defaulting to debug.
    val verbosity = app.baseFlags.verbosity.size
    if (verbosity > 0) {
      val level = when (verbosity) {
        1 -> "info"
        2 -> "debug"
        else -> "trace"
      }
      config += """
            # Enabled by the --verbose flag.
            writer2 = colored console
            writer2.level = $level
            """
    }
    // Append every tinylog.properties resource visible to the application's class loader.
    val propertiesResources = app.javaClass.classLoader.getResources("tinylog.properties")
    // Classpath resources come after the built-in text, so their keys replace the defaults. Each
    // stream is closed after reading.
    config += propertiesResources.toList().joinToString("\n\n") {
      it.openStream().use { stream ->
        stream.bufferedReader().readText()
      }
    }

    // The user can override logging configuration with the contents of tinyLogOverrideFile.
    if (Files.exists(tinyLogOverrideFile)) {
      config += tinyLogOverrideFile.readText()
    }

    val properties = Properties()
    // `trimIndent` removes the common leading indentation of the assembled text before it is
    // parsed as properties.
    properties.load(StringReader(config.trimIndent()))
    try {
      // Fails if the logging system was already used before this point, e.g. from the application's constructor.
      @Suppress("UNCHECKED_CAST")
      Configuration.replace(properties as Map<String, String>)
    } catch (e: UnsupportedOperationException) {
      throw IllegalStateException("You accessed the logging system from the constructor of your application class. This prevents logging from being properly configured.")
    }
    loggingInitialized = true
  }

  /**
   * Keeps only the last `--show-log` occurrence, so the final one wins. For example,
   * ["--show-log", "a", "--show-log=error"] becomes ["a", "--show-log=error"]. Argument arrays
   * without the flag are returned unchanged.
   */
  fun previewArgs(args: Array<String>): Array<String> {
    fun String.isShowLog() = this == "--show-log" || this.startsWith("--show-log=")

    val showLogIndex = args.indexOfLast { it.isShowLog() }
    if (showLogIndex < 0) return args
    return args.filterIndexed { i, arg -> if (arg.isShowLog() && i != showLogIndex) false else true }
      .toTypedArray()
  }

  /**
   * Opens a new stream on each access; the caller is responsible for closing it.
   */
  private val eulaStream get() = app::class.java.getResourceAsStream("/EULA.md")

  /**
   * True when the resource exists. The probe stream is closed immediately.
   */
  val hasEULA get() = eulaStream?.apply { close() } != null

  private fun maybeShowEULA(parseResult: ParseResult) {
    val eulaStream = this.eulaStream ?: return
    // Reads only the first line, lowercased. "Version 3 ..." becomes "version 3 ...", so the
    // version regex matches regardless of case.
    val instructions = eulaStream.bufferedReader().use { it.lineSequence().first() }
      .lowercase()
    val version: Int = Regex("""version ([0-9]+)""").find(instructions)?.groupValues?.get(1)?.toInt()
      ?: error("Could not locate 'version X' string in first line of $EULA_FILE_NAME, where X must be an integer")

    var announcement: String? = null
    maybeCreateCacheDirectory()
    // The stored file holds the highest version the user agreed to, as plain digits. It is read
    // back with `toInt` and overwritten on each new agreement.
    val path = app.pathToCache.resolve("license-agreement")
    if (path.isReadable()) {
      val agreedToVersion = path.readText().toInt()
      // For example, a stored 2 with an EULA at version 2 returns silently, while a stored 1
      // continues to the prompt with an "updated" announcement.
      if (agreedToVersion >= version) {
        // Yes, they have already agreed to this version of the license.
        return
      } else {
        announcement = "Please review this updated license agreement."
      }
    }

    val licenseEnvOption = (app as Application).appVarName("AGREE_TO_LICENSE")

    // Check the environment variable before the flag.
    System.getenv(licenseEnvOption)?.toIntOrNull()?.apply {
      if (this >= version) {
        Logger.info("Automatically agreeing to license agreement via the $licenseEnvOption environment variable ($this >= $version)")
        path.writeText(this.toString())
        return
      } else {
        announcement =
          "The `$licenseEnvOption=$this` environment variable is agreeing to a previous version.\nPlease review this updated license agreement."
      }
    }

    // Checked after the environment variable, so a stale flag's announcement replaces one set
    // earlier.
    if (parseResult.hasMatchedOption("--agree-to-license")) {
      val commandLine: Int = parseResult.matchedOption("--agree-to-license").getValue()
      if (commandLine >= version) {
        Logger.info("Automatically agreeing to license agreement version $version via flag ($commandLine >= $version)")
        path.writeText(commandLine.toString())
        return
      } else {
        announcement =
          "The --agree-to-license=$commandLine flag is agreeing to a previous version. Please review this updated license agreement."
      }
    }

    Logger.info("Showing license agreement.")

    // The non-null assertion relies on the resource having been found at the top of this method.
    // The getter opens a fresh stream because the first one was closed after reading its first
    // line.
    val eulaText = this.eulaStream!!.bufferedReader().use { it.readText() }
    val printable = object : PrettyPrintable {
      // On a capable terminal the agreement is shown in a pager, where the user presses 'q' to
      // return to the prompt. Otherwise the plain `toString` text is printed.
      override fun print(terminal: Terminal, stream: PrintStream): Unit = if (terminal.fancy) {
        pager("LEGAL") { writer ->
          if (announcement != null) {
            writer.write(terminal.render(Markdown("**${announcement}**\n")))
          }
          writer.write("After reviewing the agreement press 'q' to exit the pager.\n")
          writer.write("\n")
          writer.write(terminal.render(Markdown(eulaText)))
        }
      } else {
        stream.print(toString())
      }

      override fun toString(): String = StringBuilder().apply {
        if (announcement != null) {
          appendLine("$announcement\n\n")
        }

        appendLine(eulaText)
        appendLine()
        appendLine("--------")
      }.toString()
    }

    println(printable)

    // Without an interactive terminal, the user is told how to agree non-interactively and the
    // process exits with code 2.
    val response = try {
      prompt("To indicate agreement, please type 'agree' and press enter, or anything else to disagree and quit.")
    } catch (e: NoTerminalException) {
      println("No supported terminal is available with which to interactively obtain agreement.")
      println("Use the --agree-to-license=$version flag or set $licenseEnvOption=$version to indicate agreement non-interactively after reviewing the above agreement.")
      if (CurrentOperatingSystem.isRunningOnWindows()) {
        println()
        println("Tip: use Windows Terminal to benefit from full functionality: https://docs.microsoft.com/en-us/windows/terminal/")
      }
      exitProcess(2)
    }

    // Accepts "agree" in any case and optionally wrapped in single quotes. Anything else,
    // including null, ends with a `UserError`.
    val result = response
      ?.trim()?.removeSurrounding("'")?.lowercase()

    if (result != "agree") {
      throw UserError("You must agree to the license before using this software.")
    }

    println()
    println(
      Notice.Info(
        "Nice. You won't be asked again, and can use the --agree-to-license=$version flag or set $licenseEnvOption=$version to bypass this prompt on other machines."
      )
    )
    println()

    // Written only after explicit agreement, so the check near the top of this method returns
    // early on later runs.
    path.writeText(version.toString())
  }

  private fun maybeDisplayThirdPartyLegalNotices() {
    // When legal notices are requested, the process always exits after showing them and the app
    // itself never runs. If the notices file is missing, a message is printed and the method
    // returns instead.
    if (!app.baseFlags.showLegal) return
    val notices = app.pathToAppFiles.resolve("legal").resolve("NOTICES")
    if (notices.notExists()) {
      println("There are no obligatory legal notices for this app.")
      return
    }
    val printable = object : PrettyPrintable {
      override fun print(terminal: Terminal, stream: PrintStream): Unit = if (terminal.fancy) {
        pager("NOTICES", wrap = true) { writer ->
          notices.bufferedReader().use { it.copyTo(writer) }
        }
      } else {
        notices.inputStream().bufferedReader().use {
          it.lineSequence().forEach(stream::println)
        }
      }

      override fun toString(): String = notices.readText()
    }
    println(printable)
    exitProcess(0)
  }

  /**
   * `startAtEnd` is true when called from `finish` after an error, so the pager opens at the
   * newest lines. `--show-log` alone opens at the top.
   */
  private fun displayLastLogFile(startAtEnd: Boolean) {
    val logFile = app.pathToLogging.resolve("log.latest.txt")
    val printable = object : PrettyPrintable {
      override fun print(terminal: Terminal, stream: PrintStream): Unit = if (terminal.fancy) {
        pager("Log", startAtEnd, false) {
          colorLogFileAndWriteTo(logFile, terminal, it)
        }
      } else {
        logFile.inputStream().bufferedReader().use {
          it.lineSequence().forEach(stream::println)
        }
      }

      override fun toString(): String = logFile.readText()
    }
    println(printable)
  }

  /**
   * Parses lines in the layout of writer1.format. A header line starts with 'L', then the level
   * digit, 'T' and a thread id in columns 4 to 7, the time from column 8, then "|" and two spaces
   * before the message. The style and stripe variables persist across iterations, so continuation
   * lines reuse the colors of the header line above them.
   */
  private fun colorLogFileAndWriteTo(logFile: Path, t: Terminal, output: BufferedWriter) {
    var stripe = "  "
    var timeCodeLength = 0
    var preTime: TextStyle? = null
    var postTimeBG: TextColors? = null
    var postTimeFG: TextStyle? = null

    t.info.updateTerminalSize()
    val info =
      "\uD83D\uDCA1 Type -S<return> to toggle wrapping. / to search. Arrow keys to move. Stripes indicate threads/source files."
    // The banner is padded with spaces to the terminal width. `maxOf` avoids a negative repeat
    // count when the text is wider than the terminal.
    output.append(TextColors.brightWhite.on(TextColors.blue)(info + " ".repeat(maxOf(0, t.info.width - info.length))))
    output.append('\n')
    FileChannel.open(logFile).use { channel ->
      Channels.newInputStream(channel).bufferedReader().lineSequence()
        .forEach { line ->
          // A colored cell derived from the key's hash; marked with "!" for error and warning lines.
          fun stripe(nesting: Int, key: Any?): String {
            val (hue, saturation, lightness) = hashToHSLColor(key)
            return TextColors.white.on(TextColors.hsl(hue, saturation, lightness))(if (nesting <= 2) "!" else " ")
          }

          // The position of the first "|" separates the prefix from the message. A line without
          // it, or not starting with 'L', is treated as a continuation.
          val endTime = line.indexOf('|')
          if (line.startsWith('L') && endTime != -1) {
            val level = line[1].digitToInt()
            val timeCode = line.substring(8 until endTime - 1)
            // The stripe key is the text after the first space of the time code, up to the first
            // colon. It comes from the file:line or class-name field, so lines from the same place
            // share a color.
            val className = timeCode.substringAfter(" ").split(':').firstOrNull()
            var time = timeCode.substringBefore(" ")
            var threadId = -1
            if (line[3] == 'T') {
              threadId = line.substring(4..7).trim().toInt()
              time += " T$threadId".padEnd(5)
            }
            // Skips the "|" and the two spaces that follow the pipe in the configured format.
            val content = line.substring(endTime + 3)
            stripe =
              if (className != null) {
                // Two colored cells: one hashed from the thread id and one from the source key.
                // Both show "!" when the level number is 2 or less.
                stripe(level, threadId) + stripe(level, className)
              } else {
                "  "
              }
            timeCodeLength = time.length
            // The level picks the time cell's background: 1 is red, 2 is bright yellow, and others
            // are dark gray.
            preTime = when (level) {
              1 -> TextColors.red
              2 -> TextColors.brightYellow
              else -> TextColors.gray(0.2)
            }
            postTimeBG = when (level) {
              2 -> TextColors.black
              4, 5 -> TextColors.white
              else -> TextColors.brightWhite
            }
            // Level 4 messages are drawn plain, level 5 dim, and all other levels bold.
            postTimeFG = when (level) {
              4 -> TextStyle()
              5 -> TextStyle(dim = true)
              else -> TextStyle(bold = true)
            }
            val timeText = postTimeBG!!.on(preTime!!)(time)

            output.append(t.render(timeText + stripe + " " + postTimeFG!!(content))).append('\n')
          } else if (line.startsWith("Exited with code ")) {
            output.append(line).append('\n')
          } else {
            // Pads the time column with blanks of the last header's width, so wrapped message
            // lines stay aligned.
            val timeText = postTimeBG!!.on(preTime!!)(" ".repeat(timeCodeLength))
            output.append(
              t.render(
                timeText + stripe + " " + postTimeFG!!(line.drop(2/* Skips the indentation of continuation lines */))
              )
            ).append('\n')
          }
          // Flushes after each line so output reaches the pager as it is produced.
          output.flush()
        }
    }
  }

  private val loggingShutdownAlready = AtomicBoolean(false)

  /**
   * Shuts down logging and records the exit code at the end of the log file. Only the first call has any effect.
   */
  private fun shutdownLogging(exitCode: Int) {
    // `getAndSet` makes repeated or concurrent calls return early after the first.
    if (loggingShutdownAlready.getAndSet(true)) return
    Logger.debug { "Execution complete in ${secondsSinceMainWasReached()} seconds" }
    // Needed explicitly because the configuration sets autoshutdown to false. The provider is shut
    // down before the exit-code line is appended, so the writer is closed when the file is written
    // directly.
    ProviderRegistry.getLoggingProvider().shutdown()
    val logFile = app.pathToLogging.resolve("log.latest.txt")
    // Manually write the exit code to the end of the log we just closed.
    if (logFile.exists()) {
      logFile.writer(Charsets.UTF_8, StandardOpenOption.APPEND).use {
        // This exact prefix is what `colorLogFileAndWriteTo` recognizes when displaying the log.
        it.appendLine("Exited with code $exitCode")
      }
    }
  }

  companion object {
    /**
     * Used in the error message about a missing version line.
     */
    private const val EULA_FILE_NAME = "EULA.md"
  }
}
