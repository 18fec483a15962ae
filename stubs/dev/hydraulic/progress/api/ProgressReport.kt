// Stand-in for the maker's progress library: what a progress report says, and who receives it.
package dev.hydraulic.progress.api

/** How far a task has come. */
interface ProgressReport {
  val taskName: String
  val completed: Long
  val expected: Long

  /** Receives progress reports. */
  fun interface Tracker {
    fun report(progress: ProgressReport)
  }

  companion object {
    fun of(taskName: String, completed: Long, expected: Long): ProgressReport = object : ProgressReport {
      override val taskName = taskName
      override val completed = completed
      override val expected = expected
      override fun toString() = "$taskName: $completed of $expected"
    }
  }
}
