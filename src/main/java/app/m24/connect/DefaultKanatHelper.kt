package app.m24.connect

import androidx.compose.ui.graphics.Color

/**
 * Default color provider; null means no color is supplied.
 */
internal object DefaultKanatHelper : () -> Color? {
    override fun invoke(): Color? = null
}
