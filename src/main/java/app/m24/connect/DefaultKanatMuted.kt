/*
 * Always returns null, so callers fall back to the theme's muted color.
 */
package app.m24.connect

import androidx.compose.ui.graphics.Color

/**
 * Default muted-color override, as LocalKanatMuted has it; null means the theme color applies.
 */
internal object DefaultKanatMuted : () -> Color? {
    override fun invoke(): Color? = null
}
