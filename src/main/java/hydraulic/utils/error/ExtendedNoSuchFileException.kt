package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * A missing file, with why it was wanted ([justification]), that helps the user find the right one.
 */
class ExtendedNoSuchFileException(val path: Path, val justification: String? = null) : NoSuchFileException(path.toString()) {
  private var parentsInWhichContentsLoggingIsOK = emptySet<Path>()

  private val absolutePath get() = path.toAbsolutePath().normalize()

  /** The nearest folder on the path that exists. */
  private val nearestParent: Path by lazy { generateSequence(absolutePath.parent) { it.parent }.first { it.isDirectory() } }

  private val entryNames: List<String> by lazy { nearestParent.listDirectoryEntries().map { it.name }.sorted() }

  val messagePlusJustification: String get() = if (justification == null) "$path" else "$path ($justification)"

  /** The nearest existing folder, relative to the working directory. */
  val descriptionOfRelativePath: String
    get() = Path.of("").toAbsolutePath().relativize(nearestParent).toString().ifEmpty { "the current directory" }

  /** The nearest existing folder's entries, one a line. */
  val contentsOfNearestParent: String get() = entryNames.joinToString("\n")

  /** The entry nearest by edit distance to the missing name in the nearest existing folder, or null if none is close. */
  val mostSimilarFileName: String?
    get() {
      val missingName = nearestParent.relativize(absolutePath).getName(0).toString()
      return entryNames.map { it to editDistance(it, missingName) }
        .filter { it.second <= 2 }
        .minByOrNull { it.second }?.first
    }

  /**
   * The logged message lists the nearest folder's contents only when it lies inside one of [paths], so that a log
   * sent in a crash report never lists the user's other folders.
   */
  fun setParentsInWhichContentsLoggingIsOK(paths: Set<Path>) {
    parentsInWhichContentsLoggingIsOK = paths.map { it.toAbsolutePath().normalize() }.toSet()
  }

  override val message: String
    get() = if (parentsInWhichContentsLoggingIsOK.any { nearestParent.startsWith(it) }) {
      "$messagePlusJustification\nContents of $descriptionOfRelativePath:\n$contentsOfNearestParent"
    } else {
      messagePlusJustification
    }

  private fun editDistance(a: String, b: String): Int {
    var previous = IntArray(b.length + 1) { it }
    for (i in a.indices) {
      val current = IntArray(b.length + 1)
      current[0] = i + 1
      for (j in b.indices) {
        current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, previous[j] + if (a[i] == b[j]) 0 else 1)
      }
      previous = current
    }
    return previous[b.length]
  }
}
