/*
 * Runs the Google account-linking flow for a screen and exposes its progress as Compose state. On
 * creation it loads the stored linked flag; `link` then opens a server link session with the
 * locally stored recovery code, asks the Credential Manager for a Google ID token bound to that
 * session's nonce, and sends the token back to the server. The local store is updated only after
 * the server accepts the token. Every outcome ends with a user message, the session closed and
 * `busy` cleared.
 */
package app.m24.connect

import android.app.Activity
import android.app.Application
import android.content.MutableContextWrapper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoogleLinkModel(application: Application) : AndroidViewModel(application) {
    private val store = EncryptedStore(application)

    /**
     * Starts true so `link` is ignored until `init` has read the stored status.
     */
    var busy by mutableStateOf(true)
        private set

    var linked by mutableStateOf(false)
        private set

    var message by mutableStateOf("")
        private set

    init {
        viewModelScope.launch {
            linked =
                withContext(Dispatchers.IO) {
                    // A failing read counts as not linked instead of crashing the load.
                    runCatching { store.googleLinked() }.getOrDefault(false)
                }
            busy = false
        }
    }

    fun link(activity: Activity) {
        // Prevents a second flow from starting while one is running and skips the flow once
        // linking is known to be done.
        if (busy || linked) return

        busy = true
        message = "Открываем Google…"

        viewModelScope.launch {
            val api = PortalAccountApi()
            var session: PortalAccountApi.LinkSession? = null

            try {
                withContext(Dispatchers.IO) {
                    val code =
                        checkNotNull(store.recoveryCode()) {
                            "Missing local identity"
                        }
                    // Stored inside the IO block so the finally clause can close it.
                    session = api.beginGoogleLink(code)
                }

                // Copies the captured `var` into a non-null local, so later steps can use it
                // without repeated null checks.
                val active = checkNotNull(session) { "Missing session" }

                val option =
                    GetSignInWithGoogleOption.Builder(
                        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com",
                    )
                        .setNonce(active.nonce)
                        .build()

                val credentialManager =
                    CredentialManager.create(activity.applicationContext)

                val response =
                    credentialManager.getCredential(
                        context = MutableContextWrapper(activity),
                        request =
                            GetCredentialRequest.Builder()
                                .addCredentialOption(option)
                                .build(),
                    )

                val custom =
                    response.credential as? CustomCredential
                        ?: error("Unexpected credential")

                // A credential of any other type fails here with IllegalStateException and ends in
                // the generic failure message.
                check(
                    custom.type ==
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                )

                val idToken =
                    GoogleIdTokenCredential.createFrom(custom.data).idToken

                message = "Подтверждаем привязку на сервере…"

                val saved =
                    withContext(Dispatchers.IO) {
                        // If the server rejects the token, this throws before the local flag is
                        // written, so `linked` stays false.
                        api.finishGoogleLink(active, idToken)

                        runCatching {
                            store.markGoogleLinked()
                        }.isSuccess
                    }

                // Set even when `saved` is false, because the server side of the link has already
                // succeeded.
                linked = true
                message =
                    if (saved) {
                        "Google привязан. Восстановление на другом телефоне ещё тестируем — " +
                            "пока не удаляй приложение."
                    } else {
                        "Google привязан на сервере, но статус не сохранился на телефоне. " +
                            "Не удаляй приложение."
                    }
            } catch (_: PortalAccountApi.LinkReauthRequired) {
                message =
                    "Время подтверждения истекло. Нажми «Продолжить с Google» " +
                        "и подтверди вход заново. Подписка и VPN не изменены."
            } catch (_: GetCredentialCancellationException) {
                message = "Вход отменён. Доступ KANAT не изменён."
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                message =
                    "Не удалось подтвердить результат. Доступ KANAT не изменён; можно повторить."
            } finally {
                // NonCancellable lets the session close even after the coroutine was cancelled; it
                // is skipped if `beginGoogleLink` never returned.
                withContext(NonCancellable + Dispatchers.IO) {
                    session?.let(api::closeGoogleLink)
                }

                busy = false
            }
        }
    }
}
