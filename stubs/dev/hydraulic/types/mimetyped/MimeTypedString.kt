// Stand-in for the maker's MimeTypedString library class: a text together with its MIME type.
package dev.hydraulic.types.mimetyped

class MimeTypedString(val mimeType: String, val content: String) {
  override fun toString() = content

  companion object {
    const val MARKDOWN = "text/markdown"

    fun markdown(text: String) = MimeTypedString(MARKDOWN, text)
  }
}
