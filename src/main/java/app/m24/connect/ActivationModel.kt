/*
 * Holds the activation screen state for the VPN access flow as Compose-observable properties that
 * only this ViewModel writes. Both init and finishRecoveryAttempt read the same four flags from
 * EncryptedStore on the IO dispatcher and derive the mode flags from them. prepare and refresh
 * then call the network on IO and turn each outcome into message, problem and ready. busy
 * serialises the work, and retryAt is a rate-limit deadline that both calls share.
 */
package app.m24.connect

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m24.client.Activation
import m24.client.ActivationFailure

/**
 * The UI must call consumeConfirmation and clearProblem itself, because confirmConnection and
 * problem stay set until they are cleared.
 */
class ActivationModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts true so that refresh and prepare are rejected until the stored state has been read.
     */
    var busy by mutableStateOf(true)
        private set

    var ready by mutableStateOf(false)
        private set

    var hasAccess by mutableStateOf(false)
        private set

    var recoveryMode by mutableStateOf(false)
        private set
    var canRecover by mutableStateOf(false)
        private set
    var pairingMode by mutableStateOf(false)
        private set

    var problem by mutableStateOf<String?>(null)
        private set

    var confirmConnection by mutableStateOf(false)
        private set

    var message by mutableStateOf("Персональный доступ появится здесь автоматически. Копировать ключ не нужно.")
        private set

    /**
     * Uptime in milliseconds from SystemClock.elapsedRealtime, which keeps wall-clock changes from
     * shortening the wait. Zero means no limit is active.
     */
    private var retryAt = 0L
    private val activation: Activation = (application as M24Application).activation

    init {
        viewModelScope.launch {
            try {
                val state = withContext(Dispatchers.IO) {
                    val store = EncryptedStore(application)
                    // The list positions are fixed: 0 is whether access is stored, 1 is whether
                    // recovery is in progress, 2 is whether no recovery code is stored, and 3 is
                    // whether pairing is in progress.
                    listOf(
                        store.access() != null,
                        store.recoveryInProgress(),
                        store.recoveryCode() == null,
                        store.pairingInProgress()
                    )
                }
                hasAccess = state[0]
                recoveryMode = state[1]
                pairingMode = state[3]
                // Recovery is offered only without stored access. For example, with no access, no
                // recovery running and a stored recovery code, the result is false.
                canRecover = !hasAccess && (recoveryMode || state[2])
                if (pairingMode) {
                    message = "Заверши перенос в кабинете на сайте. Новый аккаунт не создаётся."
                } else if (recoveryMode) {
                    message = "Продолжи вход по почте. Сохранённый перенос не потерян."
                }
            } catch (exception: Exception) {
                // Forcing recovery mode on a read failure blocks prepare, which returns early
                // while recoveryMode is true.
                recoveryMode = true
                message =
                    "Не удалось прочитать доступ. Не удаляй приложение; обратись в поддержку."
                problem = message
            }
            // This must come before prepare, which does nothing while busy is true.
            busy = false
            if (hasAccess && !recoveryMode) prepare()
        }
    }

    /**
     * This leaves busy true. Only finishRecoveryAttempt clears it, so refresh and prepare stay
     * blocked until that call is made.
     */
    fun startPairingAttempt() {
        busy = true
        recoveryMode = true
        pairingMode = true
    }

    fun startRecoveryAttempt() {
        busy = true
        recoveryMode = true
    }

    fun finishRecoveryAttempt() {
        // Clearing ready lets the later prepare call run, since prepare skips when ready is
        // already true.
        ready = false
        viewModelScope.launch {
            try {
                val state = withContext(Dispatchers.IO) {
                    val store = EncryptedStore(getApplication<Application>())
                    listOf(
                        store.access() != null,
                        store.recoveryInProgress(),
                        store.recoveryCode() == null,
                        store.pairingInProgress()
                    )
                }
                hasAccess = state[0]
                recoveryMode = state[1]
                pairingMode = state[3]
                canRecover = !hasAccess && (recoveryMode || state[2])
                // The branches are checked in priority order: pairing first, then recovery, then
                // restored access, then the fallback.
                message = when {
                    pairingMode ->
                        "Заверши перенос в кабинете на сайте. Новый аккаунт не создаётся."
                    recoveryMode ->
                        "Продолжи вход по почте. Сохранённый перенос не потерян."
                    hasAccess ->
                        "Доступ восстановлен. Проверяем профиль…"
                    else ->
                        "Войдите в существующий аккаунт или создайте новый."
                }
            } catch (exception: Exception) {
                recoveryMode = true
                message =
                    "Не удалось прочитать сохранённый доступ. Не удаляй приложение; обратись в поддержку."
                problem = message
            } finally {
                // This runs in finally, so busy is released even when the store read fails.
                busy = false
            }
            if (hasAccess && !recoveryMode) prepare()
        }
    }

    fun clearProblem() {
        problem = null
    }

    fun consumeConfirmation() {
        confirmConnection = false
    }

    fun refresh(onComplete: () -> Unit = {}) {
        // Returns silently during the wait. For example, a rate limit hit at 1,000,000 ms blocks
        // calls until 1,060,000 ms.
        if (busy || SystemClock.elapsedRealtime() < retryAt) return
        busy = true
        message = "Обновляем доступ через личный кабинет…"
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    getApplication<M24Application>().refreshAccess.refresh()
                }
                ready = true
                message = "Доступ обновлён. Новый аккаунт не создавался. Можно подключаться."
            } catch (exception: CancellationException) {
                // Rethrowing keeps coroutine cancellation from being reported as a refresh
                // failure.
                throw exception
            } catch (exception: ActivationFailure.Denied) {
                // Only a denial clears ready. Other failures keep any access that was already
                // prepared.
                ready = false
                message =
                    "Сервер не подтвердил доступ. Подписка могла закончиться или устройство удалено. Обратитесь в поддержку."
                problem = message
            } catch (exception: ActivationFailure.RateLimited) {
                retryAt = SystemClock.elapsedRealtime() + 60_000
                message = "Подожди минуту перед следующей попыткой. Сохранённый доступ не изменён."
                problem = message
            } catch (exception: Exception) {
                message =
                    "Не удалось обновить доступ. Сохранённые данные не изменены; попробуй позже."
                problem = message
            } finally {
                busy = false
                // Called on every outcome once the coroutine starts, but not when the guard at the
                // top returns early.
                onComplete()
            }
        }
    }

    fun prepare(connectAfter: Boolean = false) {
        // A second call while the first is running, or after access is ready, is ignored.
        if (busy || ready || recoveryMode) return
        if (SystemClock.elapsedRealtime() < retryAt) {
            message = "Слишком много запросов. Подожди минуту и попробуй снова."
            problem = message
            return
        }
        busy = true
        message = "Безопасно получаем доступ…"
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val access = activation.prepare()
                    // ready is set only if both the profile parse and the engine validation
                    // succeed inside this block.
                    XrayEngine.validate(
                        RealityProfile.parse(access.profile)
                            .forConnection(ConnectionSettings(getApplication<Application>()).compatibility)
                    )
                }
                ready = true
                message = "Доступ готов. Можно подключаться."
                hasAccess = true
                // A one-shot request to connect, which the UI reads and then clears with
                // consumeConfirmation.
                if (connectAfter) confirmConnection = true
            } catch (exception: CancellationException) { throw exception }
            catch (exception: ActivationFailure.RateLimited) {
                retryAt = SystemClock.elapsedRealtime() + 60_000
                message = "Подожди минуту: сервер ограничил частоту запросов."
                problem = message
            } catch (exception: ActivationFailure.Denied) {
                message = "Новый доступ сейчас недоступен. Обратись в поддержку VELTA."
                problem = message
            } catch (exception: ActivationFailure) {
                message = "Не удалось получить доступ. Проверь интернет и попробуй снова — новый аккаунт не создадим."
                problem = message
            } catch (exception: Exception) {
                message = "Не удалось проверить доступ или ядро. Не удаляй приложение; обратись в поддержку."
                problem = message
            } catch (exception: LinkageError) {
                message = "Ядро несовместимо с устройством. Сообщите нам модель телефона."
                problem = message
            } finally {
                busy = false
            }
        }
    }
}
