package hydraulic.progress

import com.github.ajalt.mordant.animation.ProgressAnimation
import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.progress.api.ProgressReport

/**
 * Draws progress reports as an animated progress bar, named after the first task, that sums all the tasks it has seen.
 */
class TerminalProgressTracker(private val terminal: Terminal) : ProgressReport.Tracker, AutoCloseable {
  private val tasks = LinkedHashMap<String, ProgressReport>()
  private var animation: ProgressAnimation? = null
  private var stopped = false

  @Synchronized
  override fun report(progress: ProgressReport) {
    tasks[progress.taskName] = progress
    if (!stopped) show()
  }

  private fun show() {
    val animation = animation ?: terminal.progressAnimation {
      text(tasks.keys.first())
      percentage()
      progressBar()
      completed()
    }.also { animation = it }
    // This draws at once while the animation is stopped; after start() the animation's timer draws.
    animation.update(tasks.values.sumOf { it.completed }, tasks.values.sumOf { it.expected })
    animation.start()
  }

  /** Clears the bar and draws nothing until [resumeAnimation]. */
  @Synchronized
  fun stopAnimation() {
    stopped = true
    animation?.clear()
  }

  @Synchronized
  fun resumeAnimation() {
    stopped = false
    if (tasks.isNotEmpty()) show()
  }

  /** Ends the animation and clears the bar, which a later [resumeAnimation] doesn't draw again. */
  @Synchronized
  override fun close() {
    animation?.clear()
    animation = null
    tasks.clear()
  }
}
