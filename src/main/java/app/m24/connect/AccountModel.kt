/*
 * A view model that drives email sign-in, device linking and pairing, subscription checkout and
 * payment checks, and sign-out, exposing each result as Compose state. Every user action goes
 * through task, which refuses to start while busy and launches runTask, where failures become a
 * notice and a deferred load is replayed. refreshAccount is the shared sync step: it reads saved
 * access from the encrypted store, signs the device in with its recovery code when needed, caches
 * the hint and ids, and settles a tracked payment attempt. Checkout and payment checks refresh
 * before and after their server calls and compare customer ids to catch a switched account.
 */
package app.m24.connect

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m24.client.ActivationFailure

/**
 * Fields are Compose snapshot state, so the UI recomposes on change; most setters are private, so
 * the actions below are the only writers.
 */
class AccountModel(application: Application) : AndroidViewModel(application) {
    internal val store = EncryptedStore(application)
    internal val api = EmailAccountApi()
    internal val paymentAttempts = PaymentAttempts(application)
    var email by mutableStateOf("")
    var busy: Boolean by mutableStateOf(false)
        private set
    var snapshot: AccountSnapshot? by mutableStateOf(null)
        private set
    var cachedId: String? by mutableStateOf(null)
        private set
    var notice by mutableStateOf("")
        private set
    var paymentNotice by mutableStateOf("")
        private set
    var challenge: EmailChallenge? by mutableStateOf(null)
        private set
    var purpose by mutableStateOf("login")
        private set
    var retryAt by mutableLongStateOf(0L)
        private set
    var expiresAt by mutableLongStateOf(0L)
        private set
    var localDeviceId: String? by mutableStateOf(null)
        private set
    var localExpiry: Long? by mutableStateOf(null)
        private set
    var cachedHint: String? by mutableStateOf(null)
        private set
    var created by mutableStateOf(false)
        private set
    var linked by mutableStateOf(false)
        private set
    /**
     * Set by resume while a task is running; the finally block in runTask consumes it and runs
     * load once.
     */
    private var loadRequested = false
    /**
     * Null until the first refresh; resume treats null as -30000 so the first call passes the
     * throttle, e.g. at now 5000 the gap is 35000, which is at least 15000.
     */
    private var lastLoadAt: Long? = null
    /**
     * Null without a snapshot; when present it shortens the resume throttle and is the fallback
     * payment in checkPayment.
     */
    val pendingPayment get() = snapshot?.payments?.firstOrNull {
        it.status == "pending" && it.provider == "platega"
    }

    val signedIn get() = api.signedIn
    /**
     * Falls back to the id cached in the store while no snapshot is loaded, e.g. after
     * session_expired clears it.
     */
    val publicId get() = snapshot?.publicId ?: cachedId

    /**
     * Single-flight guard: busy is set synchronously before the launch, so a second tap in the
     * same frame is dropped rather than queued.
     */
    private fun task(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        notice = ""
        viewModelScope.launch { runTask(block) }
    }

    /** Runs the block, turning failures into a notice, then clears busy and runs any load requested meanwhile. */
    private suspend fun runTask(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountFailure) {
            // Dropping the snapshot also makes pendingPayment null and publicId fall back to
            // cachedId.
            if (error.code == "session_expired") snapshot = null
            notice = accountProblem(error.code)
            // Blocks send for 60 seconds through retryAt.
            if (error.code == "rate_limited") retryAt = SystemClock.elapsedRealtime() + 60_000L
        } catch (error: ActivationFailure.RateLimited) {
            notice = accountProblem("rate_limited")
            retryAt = SystemClock.elapsedRealtime() + 60_000L
        } catch (_: Exception) {
            notice = "Не удалось завершить действие. Сохранённый доступ не удалён. Попробуйте ещё раз."
        } finally {
            busy = false
            // A fresh failure notice clears the payment message so the two never disagree.
            if (notice.isNotBlank()) paymentNotice = ""
            // Runs after busy is cleared, because load goes through task and would otherwise be
            // dropped.
            if (loadRequested) {
                loadRequested = false
                load()
            }
        }
    }

    fun resume(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // Throttle is 2 s when forced or a payment is pending, otherwise 15 s; e.g. last load
        // 100000 and now 105000 gives 5000, enough only in the short case.
        if (now - (lastLoadAt ?: -30_000L) < if (force || pendingPayment != null) 2_000L else 15_000L) return
        if (busy) {
            loadRequested = true
            return
        }
        // checkPayment refreshes the account itself, so a pending payment is checked instead of a
        // plain load.
        if (pendingPayment != null) checkPayment() else load()
    }

    fun load() = task {
        refreshAccount()
    }

    private suspend fun refreshAccount() {
        // Stamped before any work, so the throttle counts from the attempt even when it fails.
        lastLoadAt = SystemClock.elapsedRealtime()
        cachedId = withContext(Dispatchers.IO) { store.accountId() }
        val local = withContext(Dispatchers.IO) { Triple(store.access(), store.emailHint(), store.recoveryCode()) }
        localDeviceId = local.first?.deviceId
        localExpiry = local.first?.expiresAt
        cachedHint = local.second
        // Without both saved access and a recovery code the device cannot sign itself in, so the
        // snapshot is fetched only on an existing session and otherwise left unchanged.
        if (local.first == null || local.third == null) {
            if (api.signedIn) snapshot = withContext(Dispatchers.IO) { api.account() }
        } else {
            snapshot = withContext(Dispatchers.IO) {
                // Logs in only when there is no session, and on session_expired logs in once more
                // and retries; any other failure propagates to runTask.
                if (!api.signedIn) api.loginDevice(local.third!!)
                val account = try {
                    api.account()
                } catch (cause: AccountFailure) {
                    if (cause.code != "session_expired") throw cause
                    api.loginDevice(local.third!!)
                    api.account()
                }
                // The email hint is cached only when the email is linked, otherwise null is
                // stored.
                synchronizeAccountEntitlement(store, local.first!!, local.third!!, account)
                store.cacheEmailHint(account.emailHint.takeIf { account.emailLinked })
                store.cacheAccountId(account.publicId, account.devices.map { it.id })
                account
            }
            cachedHint = snapshot?.emailHint
            // Re-read from the store after synchronization rather than reusing the earlier local
            // value.
            localExpiry = withContext(Dispatchers.IO) { store.access()?.expiresAt }
        }
        // Settles the tracked attempt: if the snapshot lists it with a terminal status, the
        // attempt is finished and its result message shown.
        val current = snapshot ?: return
        val customer = current.customerId ?: return
        val sealedStatus = withContext(Dispatchers.IO) {
            val attempt = paymentAttempts.payment(customer)
            val payment = current.payments.firstOrNull { item ->
                item.id == attempt && item.status in terminalPaymentStatuses
            }
            payment?.also { paymentAttempts.finish(customer, it.id) }?.status
        }
        sealedStatus?.let { paymentNotice = paymentResultMessage(it) }
    }

    fun checkout(open: (String) -> Boolean) = task {
        paymentNotice = ""
        // Captured before the refresh; a different customer afterwards aborts as session_expired
        // so no invoice is made for another account.
        val expectedCustomer = snapshot?.customerId
        // Prefers the snapshot's pending payment, else the stored attempt for the customer, so an
        // already completed payment is reported instead of billed again.
        val trackedPayment = pendingPayment?.id ?: expectedCustomer?.let { customer ->
            withContext(Dispatchers.IO) { paymentAttempts.payment(customer) }
        }
        refreshAccount()
        val account = snapshot ?: throw AccountFailure("session_expired")
        val customer = account.customerId ?: throw AccountFailure("invalid_response")
        if (expectedCustomer != null && expectedCustomer != customer) {
            throw AccountFailure("session_expired")
        }
        completedIntendedPayment(trackedPayment, account.payments)?.let {
            paymentNotice = paymentResultMessage(it)
            return@task
        }
        // A missing amount, disabled billing or a free tester all end as billing_unavailable.
        val amount = account.monthlyAmountMinor ?: throw AccountFailure("billing_unavailable")
        if (!account.billingEnabled || account.freeTester) {
            throw AccountFailure("billing_unavailable")
        }
        val created = withContext(Dispatchers.IO) {
            CheckoutResult(this@AccountModel, customer, amount)()
        }
        // Refreshes again so a payment already completed by the time of creation is reported
        // rather than opened.
        refreshAccount()
        completedIntendedPayment(created.id, snapshot?.payments ?: emptyList())?.let {
            paymentNotice = paymentResultMessage(it)
            return@task
        }
        // A pending invoice without a link stops here; no new invoice is created.
        if (created.status == "pending") {
            val link = created.url
            if (link == null) {
                paymentNotice = "Счёт ещё не готов к оплате. Проверьте его позже " +
                    "или напишите в поддержку. Новый счёт не создаём, чтобы " +
                    "избежать повторной оплаты."
                return@task
            }
            paymentNotice = "Счёт готов. Подтвердите оплату в банке и вернитесь в " +
                "KANAT — подписка обновится здесь. Повторный вход не нужен."
            // The invoice is kept, so retrying reopens the same link.
            if (!open(link)) paymentNotice = "Не удалось открыть платёжное окно. " +
                "Нажмите «Продолжить оплату» — откроется тот же счёт."
        } else {
            paymentNotice = paymentResultMessage(created.status)
        }
    }

    fun checkPayment(paymentId: String? = null) = task {
        paymentNotice = "Проверяем оплату…"
        val expectedCustomer = snapshot?.customerId
        refreshAccount()
        val account = snapshot ?: throw AccountFailure("session_expired")
        if (expectedCustomer != null && expectedCustomer != account.customerId) {
            throw AccountFailure("session_expired")
        }
        // When paymentId is null or not in the snapshot, the first pending payment is used.
        val payment = account.payments.firstOrNull { it.id == paymentId } ?: pendingPayment
        if (payment == null) {
            paymentNotice = "Статус подписки обновлён. Подтверждённые оплаты " +
                "показаны ниже."
            return@task
        }
        // Terminal statuses are taken as is; others are queried, then the account is refreshed so
        // the subscription reflects the outcome.
        val status = if (payment.status in terminalPaymentStatuses) payment.status else {
            withContext(Dispatchers.IO) { CheckPaymentStatus(this@AccountModel, payment)() }
        }
        refreshAccount()
        paymentNotice = paymentResultMessage(status)
    }

    private fun paymentResultMessage(status: String) = when (status) {
        "succeeded" -> "Оплата подтверждена. Срок подписки обновлён — можно пользоваться KANAT."
        "canceled" -> "Заказ отменён. Если деньги не списались, можно оформить " +
            "новую оплату. Если списались — напишите в поддержку."
        "refunded" -> "Платёжный сервис отметил возврат. По подписке поможет поддержка."
        else -> "Банк ещё не подтвердил оплату. Если деньги уже списаны, " +
            "не платите повторно: нажмите «Проверить оплату» немного позже."
    }

    fun send(email: String, selectedPurpose: String) = task {
        val now = SystemClock.elapsedRealtime()
        // retryAt is set by a sent challenge or a rate_limited failure.
        if (now < retryAt) {
            notice = "Подожди немного перед повторной отправкой."
            return@task
        }
        val local = withContext(Dispatchers.IO) { store.access() }
        // With no saved access and a recovery path available, the send is refused as
        // pending_access.
        if (local == null && withContext(Dispatchers.IO) { SendRecoveryAvailable(this@AccountModel)() }) {
            throw AccountFailure("pending_access")
        }
        // A device with saved access always links, whatever purpose was chosen; any other unknown
        // purpose ends the task silently.
        purpose = if (local != null) "link" else selectedPurpose
        if (purpose !in setOf("link", "login", "signup")) return@task
        val created = withContext(Dispatchers.IO) {
            sendNextChallenge(email)
        }
        challenge = created
        linked = false
        val stamp = SystemClock.elapsedRealtime()
        // Server values are seconds; e.g. stamp 1000000, retryAfter 60 and expiresIn 600 give
        // retryAt 1060000 and expiresAt 1600000.
        retryAt = stamp + created.retryAfter * 1_000L
        expiresAt = stamp + created.expiresIn * 1_000L
        notice = "Код отправлен на вашу почту. Проверьте также папку «Спам»."
    }

    /** For linking, sign the device in again with the stored recovery code before requesting the challenge. */
    private suspend fun sendNextChallenge(email: String): EmailChallenge {
        // The old session is closed with failures ignored; a missing recovery code throws from
        // checkNotNull and surfaces as the generic notice.
        if (purpose == "link") {
            runCatching { api.close() }
            val recovery = checkNotNull(store.recoveryCode())
            api.loginDevice(recovery)
        }
        return api.challenge(email.trim(), purpose)
    }

    fun verify(code: String) = task {
        val current = challenge ?: return@task
        // An expired code is rejected locally without an API call, and the challenge stays for
        // editEmail or a new send.
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            notice = accountProblem("invalid_code")
            return@task
        }
        created = withContext(Dispatchers.IO) {
            completeChallenge(current, code)
        }
        challenge = null
        // linked follows the purpose chosen in send, so it is true only for link flows.
        linked = purpose == "link"
        snapshot = withContext(Dispatchers.IO) { fetchAccount() }
        cachedHint = snapshot?.emailHint
        notice = if (linked) {
            "Почта привязана. Теперь по ней можно войти на сайте и восстановить доступ."
        } else "Вход выполнен. Подключите этот телефон к своему аккаунту."
    }

    private suspend fun completeChallenge(
        current: EmailChallenge,
        code: String,
    ): Boolean = api.complete(current, code)

    private suspend fun fetchAccount(): AccountSnapshot {
        val snapshot = api.account()
        // The hint is cached only when this device holds saved access.
        if (store.access() != null) store.cacheEmailHint(snapshot.emailHint)
        return snapshot
    }

    /**
     * Ignored while busy; without a challenge, verify returns early until send creates a new one.
     */
    fun editEmail() {
        if (busy) return
        challenge = null
        notice = ""
    }

    fun attach(onComplete: () -> Unit) = task {
        try {
            val state = snapshot ?: return@task
            // target is the single listed device or null when none; more than one device, an
            // inactive account or disabled pairing ends as pairing_unavailable.
            if (state.devices.size > 1) throw AccountFailure("pairing_unavailable")
            val target = state.devices.singleOrNull()
            if (!state.active || !state.pairingEnabled) throw AccountFailure("pairing_unavailable")
            withContext(Dispatchers.IO) { AttachPairingCheck(this@AccountModel, target, state)() }
            localDeviceId = withContext(Dispatchers.IO) { AttachAccessDeviceId(this@AccountModel)() }
            localExpiry = state.expiresAt
            notice = "Телефон подключён к аккаунту. Доступ сохранён."
            snapshot = withContext(Dispatchers.IO) { AttachAccountLoader(this@AccountModel)() }
        } finally {
            // Runs in finally, so the caller is notified on failure and on the early return
            // without a snapshot.
            onComplete()
        }
    }

    fun resumeTransfer(onComplete: () -> Unit) = task {
        if (withContext(Dispatchers.IO) { ResumeTransferDone(this@AccountModel)() }) {
            notice = "Доступ сохранён на телефоне."
            onComplete()
        } else {
            notice = "Перенос ещё не подтверждён. Войдите по почте и подключите " +
                "этот телефон."
        }
    }

    fun removeOther(device: AccountDevice) = task {
        // With no local device id this throws and surfaces as the generic notice.
        val localId = checkNotNull(localDeviceId)
        withContext(Dispatchers.IO) { RemoveOtherDevice(this@AccountModel, device, localId)() }
        snapshot = withContext(Dispatchers.IO) { RemoveOtherAccountLoader(this@AccountModel)() }
        notice = "Доступ выбранного устройства отключён."
    }

    fun signOut(onComplete: () -> Unit) = task {
        val tunnel = TunnelState.status.value
        // Sign-out is allowed only while the tunnel is off or failed and not blocking; otherwise
        // check throws and the generic notice reports access kept.
        check(!tunnel.blocking && tunnel.phase in setOf(TunnelPhase.OFF, TunnelPhase.FAILED))
        withContext(Dispatchers.IO) { signOutLocallyAndClose() }
        snapshot = null
        localDeviceId = null
        localExpiry = null
        cachedHint = null
        cachedId = null
        challenge = null
        linked = false
        paymentNotice = ""
        notice = "Выход выполнен. Подписка сохранена. Для восстановления войди по почте."
        onComplete()
    }

    /** Require a linked email and saved access before removing only this device's copy. */
    private suspend fun signOutLocallyAndClose(): Result<Unit> {
        val current = api.account()
        // Fails before any removal when the email is not linked or nothing is saved, so access
        // stays recoverable by email.
        check(current.emailLinked && store.access() != null)
        // Local removal happens first; closing the API afterwards is best-effort.
        store.signOutLocally()
        // The returned close result is not inspected by signOut.
        return runCatching { api.close() }
    }

    fun closeSession() = task {
        // Clears the session view only; cached ids, hint and local access fields are kept.
        withContext(Dispatchers.IO) { CloseSessionResult(this@AccountModel)() }
        snapshot = null
        challenge = null
        notice = ""
        paymentNotice = ""
    }
}
