/*
 * Shows a support dialog whose buttons open two chat links through view intents or copy a support
 * phone number to the clipboard. Each action is a remembered lambda that catches any failure and
 * writes a status line into the shared message state instead of crashing. The dialog shows that
 * line below the buttons once it is non-empty. Closing the dialog, by the close button or by
 * dismissing it, only calls onDismiss, so the caller decides whether it stays on screen.
 */
package app.m24.connect

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun SupportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts empty so no status line shows until an action runs; each action overwrites it, so
    // only the latest result is visible.
    var message by remember { mutableStateOf("") }
    // Keyed on the context, so recompositions reuse the same lambda and it is rebuilt only when
    // the context changes.
    val openTelegram = remember(context) {
        {
            try {
                // startActivity throws when no app can handle the view intent, and the catch turns
                // that into a hint to search for the handle by hand.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")))
            } catch (_: Exception) {
                message = "Откройте Telegram и найдите @example_support."
            }
            // The trailing Unit gives the lambda the () -> Unit type that onClick expects.
            Unit
        }
    }
    val openMax = remember(context) {
        {
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://max.ru/u/exampleSupportId"),
                    ),
                )
            } catch (_: Exception) {
                // The fallback points the user to the copy button further down.
                message = "Не удалось открыть MAX. Можно скопировать номер ниже."
            }
            Unit
        }
    }
    val copyNumber = remember(context) {
        {
            try {
                // Any failure here or in setPrimaryClip lands in the catch, whose message refers
                // the user to the number shown in the dialog.
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText("Поддержка KANAT в MAX", "+79000000000"))
                // Copying only fills the clipboard; the message says nothing has been sent yet.
                message = "Номер скопирован. Сообщение ещё не отправлено."
            } catch (_: Exception) {
                message = "Не удалось скопировать. Номер указан выше."
            }
            Unit
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Поддержка KANAT") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Напишите Артёму. Укажите модель телефона, версию KANAT и что произошло. Пароли и ключи присылать не нужно.")
                OutlinedButton(onClick = openTelegram, modifier = Modifier.fillMaxWidth()) { Text("Telegram · @example_support") }
                Text("MAX · +7 900 000-00-00")
                OutlinedButton(onClick = openMax, modifier = Modifier.fillMaxWidth()) { Text("Открыть MAX") }
                Text("Если Telegram недоступен, попробуйте MAX. Для отправки нужен работающий интернет; доступность зависит от сети.")
                OutlinedButton(onClick = copyNumber, modifier = Modifier.fillMaxWidth()) { Text("Скопировать номер MAX") }
                // The status line appears only after one of the three actions has set message.
                if (message.isNotEmpty()) Text(message)
            }
        },
    )
}
