/*
 * Shows the account ID as a tappable row that copies the ID to the clipboard. After the tap, the
 * row swaps its hint and trailing icon to a copied confirmation.
 */
package app.m24.connect

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
fun AccountIdLabel(value: String?) {
    // A null ID renders nothing.
    val id = value ?: return
    val clipboard = LocalClipboardManager.current
    // Keyed on id, so a different ID starts uncopied again. Plain remember does not survive
    // configuration changes.
    val copied = remember(id) { mutableStateOf(false) }
    M24Group {
        M24ListRow(
            title = "ID $id",
            description = if (copied.value)
                "Скопировано — можно отправить поддержке"
            else "Нажмите, чтобы скопировать для поддержки",
            icon = M24Glyph.ACCOUNT,
            onClick = remember(clipboard, id, copied) {
                {
                    // Copies only the bare ID, without the "ID " prefix shown in the title.
                    clipboard.setText(AnnotatedString(id))
                    copied.value = true
                }
            },
            trailing = {
                M24Icon(
                    if (copied.value) M24Glyph.CHECK else M24Glyph.COPY,
                    if (copied.value) M24Green else M24Muted,
                    Modifier.size(20.dp).semantics {
                        // The polite live region lets accessibility services announce the icon
                        // change without interrupting.
                        liveRegion = LiveRegionMode.Polite
                    },
                )
            },
        )
    }
}
