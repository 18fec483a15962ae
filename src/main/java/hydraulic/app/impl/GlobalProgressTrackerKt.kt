@file:JvmName("GlobalProgressTrackerKt")

package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

internal val lock = ReentrantLock()
internal var _tracker: GlobalProgressTracker? = null

/**
 * The lock makes concurrent first callers get the same lazily created instance.
 */
fun getGlobalTracker(): ProgressReport.Tracker {
  return lock.withLock {
    _tracker ?: GlobalProgressTracker().also { _tracker = it }
  }
}

/**
 * Does nothing if no tracker exists. The lock is reentrant, so close() can take it again.
 */
fun closeGlobalProgressTracker() {
  lock.withLock {
    _tracker?.close()
  }
}
