package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport

/**
 * Progress tracker whose terminal output can be suspended while other output is printed.
 */
interface UIProgressTracker : ProgressReport.Tracker, AutoCloseable {
    /**
     * Calls may nest, and each one must be matched by exactly one resume.
     */
    fun suppressProgressTerminalIO()
    fun resumeProgressTerminalIO()
}
