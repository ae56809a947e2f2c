/*
 * Shared back-button content: the BACK glyph tinted M24Blue at 18 dp, a 6 dp gap, then a Russian
 * label, placed in order by the enclosing row.
 */
package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@JvmField internal val backButtonContent: @Composable RowScope.() -> Unit = {
    M24Icon(M24Glyph.BACK, M24Blue, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Назад")
}
