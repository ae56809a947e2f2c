/*
 * Renders a Google sign-in button that recovers access for an existing account, then a
 * confirmation dialog that moves that access to this device. The click gets a nonce from
 * recover.begin(), asks Credential Manager for a Google ID token bound to it, and sends both to
 * recover.authorize(). It then picks the device to replace and stores it with the grant. A
 * non-null grant and device id open the dialog, and confirming calls recover.replace(). Every
 * launched attempt is wrapped in model.startRecoveryAttempt()/finishRecoveryAttempt(), so
 * model.busy blocks a second run until finally clears it.
 */
package app.m24.connect

import android.app.Activity
import android.content.MutableContextWrapper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m24.client.ActivationFailure
import m24.client.RecoverAccess
import m24.client.RecoveryGrant

@Composable
fun GoogleRecoveryButton(activity: Activity, model: ActivationModel) {
    // An empty string hides the status text; each new click clears it.
    var message by remember { mutableStateOf("") }
    var oldDeviceId by remember { mutableStateOf<String?>(null) }
    // Holds the authorized grant until the user confirms or cancels; together with oldDeviceId it
    // decides whether the dialog is shown.
    var grant by remember { mutableStateOf<RecoveryGrant?>(null) }
    val scope = rememberCoroutineScope()
    val recover = (activity.application as M24Application).recoverAccess
    TextButton(
        onClick = {
            if (model.busy) return@TextButton
            model.startRecoveryAttempt()
            message = ""
            scope.launch {
                try {
                    // The same nonce goes into the sign-in option and into authorize(), so the
                    // returned token can be checked against this attempt.
                    val nonce = withContext(Dispatchers.IO) { recover.begin() }
                    val option = GetSignInWithGoogleOption.Builder("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").setNonce(nonce).build()
                    val manager = CredentialManager.create(activity.applicationContext)
                    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                    val result = manager.getCredential(MutableContextWrapper(activity), request)
                    // A result that is not a CustomCredential, or fails the type check below,
                    // throws IllegalStateException and ends in the generic error message.
                    val credential = result.credential as? CustomCredential
                        ?: error("Unexpected credential")
                    check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                    val verified = withContext(Dispatchers.IO) { recover.authorize(nonce, idToken) }
                    val pending = withContext(Dispatchers.IO) { recover.pendingReplacement() }
                    // Prefer the pending replacement, else the account's only device.
                    val resolved = pending ?: verified.devices.singleOrNull()?.id ?: run {
                        // singleOrNull() gives null for zero or for two or more devices. With no
                        // pending replacement and two devices, the attempt stops here and no
                        // dialog opens; finally still runs.
                        message = "Автоматическое восстановление доступно для аккаунта с одним Android-устройством. Обратись в поддержку."
                        return@launch
                    }
                    // The id is set before the grant, so the dialog never opens without a device.
                    oldDeviceId = resolved
                    grant = verified
                } catch (_: GetCredentialCancellationException) {
                    message = "Вход отменён. Старый доступ не изменён. Восстановление можно повторить."
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being swallowed by
                    // the Exception branch below.
                    throw e
                } catch (_: ActivationFailure.Denied) {
                    message = "Не удалось подтвердить аккаунт. Выбери Google, который привязывал к KANAT. Новый аккаунт не создавался."
                } catch (_: Exception) {
                    message = "Не удалось восстановить доступ. Проверь интернет и повтори вход. Не удаляй приложение."
                } finally {
                    // Runs on every exit, including the early return and cancellation, so busy is
                    // always released.
                    model.finishRecoveryAttempt()
                }
            }
        },
        content = {
            val label = if (model.recoveryMode) {
                "Продолжить восстановление через Google"
            } else {
                "Уже пользовался KANAT? Войти через Google"
            }
            Text(label)
        }
    )
    if (message.isNotEmpty()) {
        Text(message)
    }
    // Read into locals so the null checks smart-cast and the dialog's lambdas capture fixed
    // values.
    val verified = grant
    val deviceId = oldDeviceId
    if (verified != null && deviceId != null) {
        AlertDialog(
            onDismissRequest = { if (!model.busy) grant = null },
            confirmButton = {
                val onClick = remember(model, scope, recover, verified, deviceId) {{
                    if (!model.busy) {
                        model.startRecoveryAttempt()
                        // Clearing the grant closes the dialog; oldDeviceId stays set.
                        grant = null
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    recover.replace(verified, deviceId, true)
                                }
                                message = "Доступ восстановлен. Теперь можно подключиться."
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                // A retry goes through the whole sign-in again, where
                                // pendingReplacement() is checked before the device list.
                                message = "Не удалось завершить перенос. Старый ключ уже мог отключиться. Повтори вход через Google — продолжим тот же перенос. Не удаляй приложение."
                            } finally {
                                // Releases busy after replace() succeeds or fails.
                                model.finishRecoveryAttempt()
                            }
                        }
                    }
                }}
                TextButton(
                    onClick = onClick,
                    enabled = !model.busy
                ) { Text("Подтверждаю: вход с нового устройства") }
            },
            dismissButton = {
                val onClick = remember {{ grant = null }}
                TextButton(
                    onClick = onClick,
                    enabled = !model.busy
                ) { Text("Отмена") }
            },
        )
    }
}
