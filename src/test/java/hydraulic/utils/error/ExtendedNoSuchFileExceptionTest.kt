/*
 * Checks, in a temporary folder, which existing name ExtendedNoSuchFileException suggests for a
 * missing path, and when its message lists a folder's contents.
 */
package hydraulic.utils.error

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExtendedNoSuchFileExceptionTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `names the most similar entry of the nearest existing folder`() {
    dir.resolve("numbers.txt").createFile()
    dir.resolve("data").createDirectories()
    assertEquals("numbers.txt", ExtendedNoSuchFileException(dir.resolve("numbrs.txt")).mostSimilarFileName)
    // The folder "dta" does not exist, so the name is matched against the nearest existing folder,
    // dir, where "data" is the closest entry.
    assertEquals("data", ExtendedNoSuchFileException(dir.resolve("dta/numbers.txt")).mostSimilarFileName)
    // No entry resembles "other.csv", so there is no suggestion.
    assertNull(ExtendedNoSuchFileException(dir.resolve("other.csv")).mostSimilarFileName)
  }

  @Test
  fun `the logged message lists the folder's contents only inside the allowed folders`() {
    dir.resolve("secret.txt").createFile()
    val ex = ExtendedNoSuchFileException(dir.resolve("missing.txt"), "needed")
    // The missing file's folder is not inside "logs", so its contents stay out of the message.
    ex.setParentsInWhichContentsLoggingIsOK(setOf(dir.resolve("logs")))
    assertEquals("${dir.resolve("missing.txt")} (needed)", ex.message)
    ex.setParentsInWhichContentsLoggingIsOK(setOf(dir))
    assertEquals("${dir.resolve("missing.txt")} (needed)\nContents of ${ex.descriptionOfRelativePath}:\nsecret.txt", ex.message)
  }
}
