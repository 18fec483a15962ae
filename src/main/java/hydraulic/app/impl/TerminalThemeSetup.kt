/*
 * Registers bold dark blue styling for Markdown code spans and plain dark blue styling for
 * Markdown code blocks in a terminal theme.
 */
package hydraulic.app.impl

import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.ThemeBuilder

internal object TerminalThemeSetup : (ThemeBuilder) -> Unit {
    override fun invoke(themeBuilder: ThemeBuilder) {
        themeBuilder.styles["markdown.code.span"] = TextStyle(color = RGB("#002080"), bold = true)
        themeBuilder.styles["markdown.code.block"] = TextStyle(color = RGB("#002080"))
    }
}
