/*
 * Lazily builds one process-wide progress tracker, guarded by a shared lock. Reports go through a
 * fixup stage and are then split between a resettable progress log and console output. Closing the
 * tracker prints the close marker and clears the singleton, so the next getGlobalTracker call
 * builds a fresh tracker.
 */
package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.ProgressFixup
import dev.hydraulic.progress.utils.ProgressLogger
import dev.hydraulic.progress.utils.ProgressTrackerResetter

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

internal val lock = ReentrantLock()
internal var _tracker: GlobalProgressTracker? = null

fun getGlobalTracker(): ProgressReport.Tracker {
  return lock.withLock {
    _tracker ?: GlobalProgressTracker().also { _tracker = it }
  }
}

fun closeGlobalProgressTracker() {
  lock.withLock {
    // The lock is reentrant, so close can take it again while this block holds it.
    _tracker?.close()
  }
}

/*
 * Process-wide progress tracker that forwards reports to the progress log and the console
 */
internal class GlobalProgressTracker : ProgressReport.Tracker, AutoCloseable {

  val log = ProgressTrackerResetter { ProgressLogger() }

  val splitter: ProgressReport.Tracker = object : ProgressReport.Tracker {
    override fun report(progress: ProgressReport) {
      log.report(progress)
      print(UIProgress(progress))
    }
  }

  val fixup = ProgressFixup(splitter)

  override fun report(progress: ProgressReport) {
    fixup.report(progress)
  }

  override fun close() {
    lock.withLock {
      print(CloseUIProgress)
      _tracker = null
    }
  }

}
