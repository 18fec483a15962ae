package hydraulic.app

import picocli.CommandLine.Option

/**
 * The flags that every application has, mixed into its command by [Application].
 */
class BaseFlags {
  @field:Option(
    names = ["--show-log"], arity = "0..1", fallbackValue = "<default>", paramLabel = "report|error",
    description = ["Shows the last log. 'error' shows the log after a failure, 'report' sends it as a crash report."]
  )
  var showLog: String? = null

  /** One entry for each time the flag is given. */
  @field:Option(names = ["-v", "--verbose"], description = ["Also logs to the console: -v info, -vv debug, -vvv trace."])
  var verbosity = BooleanArray(0)

  @field:Option(names = ["--show-legal"], description = ["Shows the legal notices of third-party components."])
  var showLegal = false
}
