/*
 * A UIProgressTracker whose methods all do nothing, which silently drops progress and terminal
 * control.
 */
package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport

internal object IgnoreUIProgress : UIProgressTracker {
  override fun suppressProgressTerminalIO() {
  }

  override fun resumeProgressTerminalIO() {
  }

  override fun report(progress: ProgressReport) {
  }

  override fun close() {
  }

}
