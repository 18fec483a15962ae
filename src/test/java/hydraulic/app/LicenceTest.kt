/*
 * Tests the licence agreement rules by putting the test's own EULA.md first on the child's class
 * path, so its first line sets the version. Every run clears the agreement variable, so only the
 * flag or a stored agreement lets the program go on.
 */
package hydraulic.app

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The licence agreement's rules, with an EULA.md of the test's own ahead of the example's on the class path. */
class LicenceTest {
  @TempDir
  lateinit var root: Path
  private val example by lazy { ExampleRun(root) }

  private fun runWithEULA(firstLine: String, vararg args: String): RunResult {
    val resources = root.resolve("resources").createDirectories()
    resources.resolve("EULA.md").writeText("$firstLine\n\nThe terms.\n")
    return example.run(*args, "a.txt", env = emptyMap(), firstOnClassPath = resources)
  }

  @Test
  fun `the first line must name the version`() {
    val result = runWithEULA("Terms of use", "--agree-to-license=1")
    // A first line without a version is not a user error, so the exit code is 1, not 2.
    assertEquals(1, result.exit)
    assertContains(result.err, "Could not locate 'version X' string in first line of EULA.md")
  }

  @Test
  fun `an agreement is kept, and a higher version or an older flag asks again`() {
    assertEquals(0, runWithEULA("Terms, Version 2", "--agree-to-license=2").exit)
    assertEquals("2", example.home.resolve(".example-app/cache/license-agreement").readText())
    // "Version 2" was accepted, and "2" was stored in the cache folder, so "version 2" in lower
    // case now runs with no flag.
    assertEquals(0, runWithEULA("Terms, version 2").exit)

    val higher = runWithEULA("Terms, version 3")
    assertEquals(2, higher.exit)
    assertContains(higher.out, "Please review this updated license agreement.")

    val olderFlag = runWithEULA("Terms, version 3", "--agree-to-license=2")
    assertEquals(2, olderFlag.exit)
    assertContains(olderFlag.out, "The --agree-to-license=2 flag is agreeing to a previous version.")
  }
}
