// Stand-in for the maker's progress library: trackers that filter, log, print, reset and deliver progress reports.
package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.tinylog.kotlin.Logger

private val ProgressReport.isComplete get() = completed >= expected

/** Drops every report. */
object IgnoreProgress : ProgressReport.Tracker {
  override fun report(progress: ProgressReport) {}
}

/** Writes each report to the log. */
class ProgressLogger : ProgressReport.Tracker {
  override fun report(progress: ProgressReport) = Logger.debug { "Progress: $progress" }
}

/** Keeps completed within 0..expected and drops a report that would move a task backwards, then hands on to [next]. */
class ProgressFixup(private val next: ProgressReport.Tracker) : ProgressReport.Tracker {
  private val lastCompleted = HashMap<String, Long>()

  @Synchronized
  override fun report(progress: ProgressReport) {
    val completed = progress.completed.coerceAtMost(progress.expected).coerceAtLeast(0)
    if (completed < (lastCompleted[progress.taskName] ?: 0)) return
    lastCompleted[progress.taskName] = completed
    next.report(ProgressReport.of(progress.taskName, completed, progress.expected))
  }
}

/**
 * Makes a tracker with [factory] at the first report, and closes it once every task it has seen is complete, so that
 * the next report gets a fresh one.
 */
class ProgressTrackerResetter(private val factory: () -> ProgressReport.Tracker) : ProgressReport.Tracker, AutoCloseable {
  private var current: ProgressReport.Tracker? = null
  private val taskIsComplete = HashMap<String, Boolean>()

  @Synchronized
  override fun report(progress: ProgressReport) {
    (current ?: factory().also { current = it }).report(progress)
    taskIsComplete[progress.taskName] = progress.isComplete
    if (taskIsComplete.values.all { it }) close()
  }

  @Synchronized
  override fun close() {
    (current as? AutoCloseable)?.close()
    current = null
    taskIsComplete.clear()
  }
}

/** Prints a line when a task starts and one when it completes. */
class PlainParallelTaskTracker : ProgressReport.Tracker {
  private val started = HashSet<String>()
  private val finished = HashSet<String>()

  @Synchronized
  override fun report(progress: ProgressReport) {
    if (started.add(progress.taskName)) println("Started: ${progress.taskName}")
    if (progress.isComplete && finished.add(progress.taskName)) println("Finished: ${progress.taskName}")
  }
}

/** Delivers reports to [tracker] in order on one background thread, so that a slow tracker never holds up the caller. */
class ProgressTrackerInvoker private constructor(private val tracker: ProgressReport.Tracker) : ProgressReport.Tracker, AutoCloseable {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "Progress tracker").apply { isDaemon = true } }

  override fun report(progress: ProgressReport) = executor.execute { tracker.report(progress) }

  /** Delivers what is queued, ends the thread and closes the tracker. */
  override fun close() {
    executor.shutdown()
    executor.awaitTermination(1, TimeUnit.MINUTES)
    (tracker as? AutoCloseable)?.close()
  }

  companion object {
    fun wrap(tracker: ProgressReport.Tracker): ProgressReport.Tracker = ProgressTrackerInvoker(tracker)
  }
}
