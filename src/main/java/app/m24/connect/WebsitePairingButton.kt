/*
 * Composable that runs the website pairing flow. One button requests a transfer code. In pairing
 * mode, further controls open the account page, check the transfer or cancel it. Every action goes
 * through the local run, which refuses to start while a previous attempt or other model work is
 * busy, calls model.startPairingAttempt before launching and model.finishRecoveryAttempt in
 * finally. The IO result updates the code and message states, which drive the texts shown below
 * the buttons.
 */
package app.m24.connect

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m24.client.PairAccess

@Composable
fun WebsitePairingButton(activity: MainActivity, model: ActivationModel) {
    // Shows nothing when access already exists, in recovery mode without pairing mode, or when
    // recovery is impossible and pairing mode is off.
    if (model.hasAccess || (model.recoveryMode && !model.pairingMode) ||
        (!model.canRecover && !model.pairingMode)
    ) return
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }

    // The cancel flag wins over check. With check false a new code is requested first, so the
    // result pair holds the issued code (or null) and whether the transfer has completed.
    fun run(check: Boolean, cancel: Boolean = false) {
        // Blocks double taps and overlap with other flows that set model.busy.
        if (working.value || model.busy) return
        working.value = true
        message.value = ""
        model.startPairingAttempt()
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // A fresh PairAccess is built per attempt; its lambda parses a received
                    // profile and has XrayEngine validate it.
                    val access = PairAccess(EncryptedStore(activity), PortalAccountApi()) { XrayEngine.validate(RealityProfile.parse(it)) }
                    if (cancel) {
                        access.cancel()
                        null to false
                    } else {
                        // For example, start() returning "ABCD1234" yields ("ABCD1234", false)
                        // without a server check; a null from start() falls through to check().
                        val issued = if (check) null else access.start()
                        // Without a freshly issued code, ask the server whether the transfer is done
                        issued to (if (check || issued == null) access.check() else false)
                    }
                }
                // Only a newly issued code replaces the shown one, so a check keeps the earlier
                // code visible.
                result.first?.let { code.value = it }
                message.value = when {
                    cancel -> "Перенос отменён. Можно выбрать другой способ входа."
                    result.second -> "Доступ перенесён. Для подключения нажми основную кнопку."
                    check -> "Ждём подтверждения в кабинете на сайте. Затем проверь перенос ещё раз."
                    else -> "Открой кабинет на сайте, войди в нужный аккаунт и введи этот код. Код действует 10 минут."
                }
                // Clears the code after success or cancellation so a used code is no longer shown.
                if (result.second || cancel) code.value = ""
            } catch (err: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of showing the failure
                // message.
                throw err
            } catch (_: Exception) {
                // Any other failure leaves the shown code in place so the user can retry the
                // check.
                message.value = "Не удалось завершить перенос. Данные сохранены. Повтори проверку; если код истёк — запроси его снова."
            } finally {
                working.value = false
                // Runs on every outcome, balancing the startPairingAttempt call made before
                // launch.
                model.finishRecoveryAttempt()
            }
        }
    }

    OutlinedButton({ run(check = false) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), !working.value && !model.busy) {
        Text(if (model.pairingMode) "Показать код переноса" else "Уже есть доступ на сайте")
    }
    if (code.value.isNotEmpty()) {
        // Groups the code in fours, e.g. "ABCD1234" becomes "ABCD-1234".
        Text(code.value.chunked(4).joinToString("-"), Modifier.padding(vertical = 12.dp), fontSize = 24.sp)
    }
    if (model.pairingMode) {
        Text(
            "Подтверждай код только со своего телефона. Перенос заменит прежний ключ; срок доступа сохранится.",
            fontSize = 14.sp,
        )
        TextButton({
            // Failures to start the activity, such as no app handling the link, are swallowed.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/account")))
            }
        }) {
            Text("Открыть кабинет на сайте")
        }
        Button({ run(check = true) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), !working.value && !model.busy) {
            Text(if (working.value) "Проверяем…" else "Проверить перенос")
        }
        // Passes check as true, but the cancel branch in run takes precedence.
        TextButton({ run(check = true, cancel = true) }, enabled = !working.value && !model.busy) {
            Text("Отменить перенос")
        }
    }
    if (message.value.isNotEmpty()) {
        Text(message.value, Modifier.padding(vertical = 12.dp), fontSize = 14.sp)
    }
}
