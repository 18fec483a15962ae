/*
 * Chooses one backing tracker at construction: a resettable terminal tracker when output is fancy,
 * a plain parallel-task tracker when stdout is for humans, and otherwise one that ignores
 * progress. Suppression is a nested depth count guarded by a lock. The first suppress stops the
 * terminal animation and the last resume restarts it. While the depth is above zero, reports are
 * dropped rather than forwarded.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.Terminal

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import dev.hydraulic.progress.utils.PlainParallelTaskTracker
import dev.hydraulic.progress.utils.ProgressTrackerInvoker
import dev.hydraulic.progress.utils.ProgressTrackerResetter

import hydraulic.app.printables.PrintUtils
import hydraulic.progress.TerminalProgressTracker

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

internal class UIProgressTrackerImpl(terminal: Terminal, stdOutIsForHumans: Boolean) : UIProgressTracker {
    private val lock = ReentrantLock()
    /**
     * Read without the lock in report and in the resetter's factory, so only its atomic value is
     * relied on there.
     */
    private val suppressCounter = AtomicInteger(0)

    /**
     * The latest tracker built by the resetter's factory, which is null until that factory runs
     * and stays null in the non-fancy modes.
     */
    private var terminalTracker: TerminalProgressTracker? = null
    private val tracker: ProgressReport.Tracker = if (PrintUtils.getFancy(terminal)) {
        // Each tracker the resetter builds replaces terminalTracker. If suppression is already
        // active at that moment, its animation is stopped at once to match the current state.
        ProgressTrackerInvoker.wrap(ProgressTrackerResetter {
            terminalTracker = TerminalProgressTracker(terminal)
            if (suppressCounter.get() > 0) {
                terminalTracker!!.stopAnimation()
            }
            terminalTracker!!
        })
    } else if (stdOutIsForHumans) {
        PlainParallelTaskTracker()
    } else {
        IgnoreProgress
    }

    override fun suppressProgressTerminalIO() {
        lock.withLock {
            // andIncrement returns the old value, so only the step from 0 to 1 stops the
            // animation, and nested calls just deepen the count.
            if (suppressCounter.andIncrement == 0) {
                terminalTracker?.stopAnimation()
            }
        }
    }

    override fun resumeProgressTerminalIO() {
        lock.withLock {
            val depth = suppressCounter.decrementAndGet()
            // A resume without a matching suppress makes the depth negative and throws
            // IllegalStateException.
            check(depth >= 0)
            if (depth == 0) {
                terminalTracker?.resumeAnimation()
            }
        }
    }

    override fun report(progress: ProgressReport) {
        // Progress reported while suppressed is discarded, not queued for later.
        if (suppressCounter.get() == 0) {
            tracker.report(progress)
        }
    }

    override fun close() {
        (tracker as? AutoCloseable)?.close()
    }
}
