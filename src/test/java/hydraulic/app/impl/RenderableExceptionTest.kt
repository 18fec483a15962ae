/*
 * Checks the plain toString text of RenderableException for a user error with causes, for an I/O
 * error and for any other exception.
 */
package hydraulic.app.impl

import hydraulic.utils.error.UserError
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The plain form, shown when output is not a terminal. */
class RenderableExceptionTest {
  @Test
  fun `a user error shows its causes, bulleted when there are two or more, with repeats skipped`() {
    // The middle cause repeats the message "state broke", so the expected text shows it only once,
    // which leaves two causes, both bulleted.
    val causes = IllegalStateException("state broke", RuntimeException("state broke", IOException("disk full")))
    assertEquals(
      "Error: Can't go on\n • Illegal State: state broke\n • IO: disk full\n",
      RenderableException(UserError("Can't go on", causes)).toString()
    )
    assertEquals(
      "Error: Can't go on\nIllegal Argument: bad input\n",
      RenderableException(UserError("Can't go on", IllegalArgumentException("bad input"))).toString()
    )
  }

  @Test
  fun `an I-O error is a notice, and an internal error shows its stack trace`() {
    assertEquals("Error: I/O Error: disk full\n", RenderableException(IOException("disk full")).toString())
    val internal = RenderableException(IllegalStateException("bug")).toString()
    // Only the start is compared, because the stack frames that follow depend on the caller; the
    // whole text is passed as the failure message.
    assertTrue(internal.startsWith("Internal error. Use --show-log for details.\njava.lang.IllegalStateException: bug\n\tat "), internal)
  }
}
