package hydraulic.kotlin.utils.text

enum class CasingStyle {
  /** Words split at their capitals and separated by spaces: `UncheckedIO` becomes `Unchecked IO`. */
  NATURAL_TITLE_CASE,
}

private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/**
 * Converts an identifier made of letters and digits to [style]. Throws [IllegalArgumentException] for other input.
 */
fun String.toCasingStyle(style: CasingStyle): String {
  require(all { it.isLetterOrDigit() }) { "'$this' holds characters other than letters and digits" }
  return when (style) {
    CasingStyle.NATURAL_TITLE_CASE -> split(wordBoundary).joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
  }
}
