/*
 * Delegates all reporting to the wrapped report, but prints as empty text.
 */
package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport

class UIProgress(progress: ProgressReport) : ProgressReport by progress {
    override fun toString() = ""
}
