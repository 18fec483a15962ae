package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.app.BaseFlags
import java.nio.file.Path

/**
 * What the framework reads from the application it runs. Closing it closes the application.
 */
interface InternalAccess : AutoCloseable {
  val pathToLogging: Path

  /** Throws [UnsupportedOperationException] in an app that keeps no cache. */
  val pathToCache: Path

  /** Throws [UnsupportedOperationException] in an app that keeps no persistent data. */
  val pathToPersistentData: Path
  val pathToConfiguration: Path

  /** The folder that holds the app's own files, such as `legal/NOTICES`. */
  val pathToAppFiles: Path
  val baseFlags: BaseFlags
  val applicationMetadata: Application.Metadata

  /** Runs before logging is set up. */
  fun preprocessArgs()

  /** Runs after logging, the cache folder and the license agreement, before the command. */
  fun init()
}
