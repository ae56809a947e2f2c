/*
 * Runs the device VPN interface and keeps a proxy core attached to it for as long as protection is
 * wanted. An accepted start sets wanted, takes a new generation ticket and passes it to
 * connectAttempt on the single worker thread. That attempt checks stored access, builds the
 * interface once, starts the core on a duplicated descriptor and probes the internet through the
 * tunnel before reporting CONNECTED and scheduling a 30-second health monitor. Network callbacks,
 * the monitor and failed probes route into queueReconnect, awaitNetworkResume or fail. Every
 * deferred task compares its ticket with generation, so any later stop, failure or reconnect makes
 * older work return without acting.
 */
package app.m24.connect

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import m24.client.AccessRefreshPolicy
import m24.client.ActivationFailure
import m24.client.BoundedProbe
import m24.client.ConnectionHealth
import m24.client.ConnectionProbeTiming
import m24.client.NetworkRecoverySignals
import m24.client.ReconnectPolicy
import m24.client.UnderlyingNetworkPolicy

class M24VpnService : VpnService() {
    /**
     * Single thread that runs connect attempts, the health monitor, scheduled reconnects and
     * cleanup, so these tasks always run one at a time and in submission order.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Ticket counter. Starts, reconnects, stops, failures and onDestroy each increment it, and a
     * task that captured an older value returns without acting.
     */
    private val generation = AtomicInteger()
    /**
     * Becomes true only when onStartCommand wins compareAndSet(false, true), so a second start
     * while one is running is ignored. Stop, fail and onDestroy clear it.
     */
    private val wanted = AtomicBoolean(false)
    /**
     * Set once stopSelfResult is about to be requested, when onDestroy begins, or when foreground
     * start fails. While it is set, new starts only record restartRequested.
     */
    private val terminating = AtomicBoolean(false)
    /**
     * Spends the automatic reconnect budget. It is reset at each fresh start and after every
     * verified connection.
     */
    private val retry = ReconnectPolicy()
    /**
     * Holds the "requested" flag: the protection the user last asked for. Starts that carry no
     * explicit connect action consult it.
     */
    private val protectionPreferences by lazy { getSharedPreferences("vpn_protection", MODE_PRIVATE) }
    /**
     * A separate thread, so a slow access refresh never holds up the worker's connect and monitor
     * tasks.
     */
    private val accessWorker = Executors.newSingleThreadScheduledExecutor()
    private val accessRefreshPolicy = AccessRefreshPolicy()
    /**
     * Receives the final stopSelfResult call and the deferred restart, both of which must wait
     * until cleanup has finished on the worker.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by a connect request that arrives while the service is terminating. onDestroy consumes
     * it and starts a fresh instance once cleanup is done.
     */
    private val restartRequested = AtomicBoolean(false)
    /**
     * Read from probe threads and from update. It is assigned only by ensureTunnel and
     * cleanupTransport.
     */
    @Volatile
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Duplicate of the tunnel descriptor handed to the core. Closing it in cleanupCore leaves the
     * interface itself open across core restarts.
     */
    private var coreFd: ParcelFileDescriptor? = null
    /**
     * The generation the running core was started for, or null after cleanupCore. connected and
     * checkRecoveredNetwork require it to match the current ticket.
     */
    private var transportTicket: Int? = null
    private var monitor: ScheduledFuture<*>? = null
    private var accessMonitor: ScheduledFuture<*>? = null
    /**
     * The scheduled reconnect or resume wait. It is replaced and cancelled so that at most one is
     * queued.
     */
    private var pending: ScheduledFuture<*>? = null
    /**
     * The latest startId. stopTunnel captures it, and a newer start makes stopSelfResult refuse,
     * which aborts that stop.
     */
    private var lastStartId = 0
    /**
     * Timing summary built by measured. It is cleared at each attempt and copied into every status
     * update.
     */
    private var diagnostic = ""
    private var callbackRegistered = false
    /**
     * Read from settings at each accepted start. When false, network events are ignored, pauses
     * are not waited out, and a lost connection fails instead of reconnecting.
     */
    private var autoReconnect = true
    private val networks = UnderlyingNetworkPolicy<Network>()
    private val recoverySignals = NetworkRecoverySignals<Network>()
    private val recoveryCheckQueued = AtomicBoolean(false)
    /**
     * True while the network policy has no selected network after the last change. It makes
     * networkPaused report a pause even before recoverySignals says so.
     */
    private val observedNetworkLoss = AtomicBoolean(false)
    /**
     * Below Android Q, isAlwaysOn is unavailable. A start through the system VPN interface action
     * is then treated as always-on until onRevoke clears this.
     */
    private var legacySystemStart = false

    /**
     * On Q and later this asks the platform. Earlier releases can only tell from how the service
     * was started.
     */
    internal fun alwaysOnActive(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isAlwaysOn else legacySystemStart

    /**
     * Always false before Android Q, because the platform query does not exist there.
     */
    internal fun lockdownActive(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled

    /**
     * Rewrites only the two protection flags and keeps phase, message and stage. It does nothing
     * when another instance owns the status.
     */
    internal fun refreshProtectionStatus() {
        if (TunnelState.owner.get() != this) return
        val current = TunnelState.status.value
        TunnelState.mutable.value = current.copy(
            alwaysOn = alwaysOnActive(),
            lockdown = lockdownActive(),
        )
    }

    /**
     * commit writes synchronously, so the flag is persisted before the caller goes on, for example
     * to stopTunnel.
     */
    private fun rememberProtection(active: Boolean) {
        protectionPreferences.edit().putBoolean("requested", active).commit()
    }
    /**
     * Probe connections currently open. cancelProbes disconnects them so requests on probe threads
     * can be aborted from other threads.
     */
    private val connections = java.util.concurrent.ConcurrentHashMap.newKeySet<HttpURLConnection>()
    private val cm by lazy { getSystemService(ConnectivityManager::class.java) }

    /**
     * Only non-VPN networks with internet and no captive portal become candidates. Preference
     * ranks ethernet 3, Wi-Fi 2 and anything else 1. A validated Wi-Fi network gives
     * Candidate(validated = true, preference = 2), and a captive-portal Wi-Fi network gives null.
     */
    private fun candidate(caps: NetworkCapabilities) =
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        ) UnderlyingNetworkPolicy.Candidate(
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            preference = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                else -> 1
            },
        ) else null

    /**
     * Registered in onStartCommand for non-VPN internet networks, so the tunnel's own network
     * never reaches these callbacks.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            // NOT_SUSPENDED exists only from Android P. Before P the suspended argument is always
            // false.
            val event = recoverySignals.capabilities(
                network,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
            // When the update reports a change, a reconnect is queued. Otherwise only events on
            // the currently selected network are acted on.
            val changed = networks.update(network, candidate(caps))
            if (changed) networkChanged() else if (network == networks.selected()) {
                networkRecovered(event)
            }
        }

        override fun onBlockedStatusChanged(
            network: Network,
            blocked: Boolean,
        ) {
            // A blocked-status change matters only for the selected network. Events for other
            // networks are recorded but not acted on.
            val event = recoverySignals.blocked(network, blocked)
            if (network == networks.selected()) networkRecovered(event)
        }

        override fun onLost(network: Network) {
            recoverySignals.lost(network)
            // recoverySignals forgets the network first. A reconnect follows only when removing it
            // changes the network policy.
            if (networks.lost(network)) networkChanged()
        }
    }

    @Synchronized
    private fun networkChanged() {
        // Updated even when no connection is wanted, so a later start sees the real loss state
        // through networkPaused.
        observedNetworkLoss.set(networks.selected() == null)
        if (!wanted.get() || terminating.get() || !autoReconnect) return
        // The 250 ms delay collapses bursts of callbacks. Each queueReconnect cancels the pending
        // one and bumps generation, so three callbacks within 250 ms lead to a single attempt.
        queueReconnect(
            delay = 250,
            message = if (networks.selected() == null) {
                "Ждём интернет. Подключимся, когда сеть появится."
            } else {
                "Сеть изменилась. Восстанавливаем подключение…"
            },
        )
    }

    /**
     * A pause is reported either when no network is selected or when recoverySignals marks the
     * selected network paused.
     */
    private fun networkPaused(): Boolean =
        observedNetworkLoss.get() || recoverySignals.paused(networks.selected())

    /**
     * Maps recovery events to actions. PAUSED degrades and aborts probes, RESUMED reconnects, and
     * REVALIDATED runs one probe. None of these run while not wanted, while terminating, or with
     * auto-reconnect off.
     */
    private fun networkRecovered(event: NetworkRecoverySignals.Event) {
        if (!wanted.get() || terminating.get() || !autoReconnect) return
        when (event) {
            NetworkRecoverySignals.Event.PAUSED -> {
                update(
                    TunnelPhase.DEGRADED,
                    "Сеть временно недоступна. Ждём восстановления…",
                    "NETWORK_PAUSED",
                )
                // Aborts in-flight probes so they do not sit in timeouts while the network is
                // paused. The probes' finished check also turns true through networkPaused.
                cancelProbes()
            }
            NetworkRecoverySignals.Event.RESUMED -> queueReconnect(
                delay = 250,
                message = "Передача данных восстановилась. Подключаем KANAT…",
            )
            NetworkRecoverySignals.Event.REVALIDATED -> checkRecoveredNetwork()
            NetworkRecoverySignals.Event.NONE -> Unit
        }
    }

    /**
     * Waits out a paused network without bumping generation or spending the retry budget. It stops
     * the health monitor and then polls every 5 s with the same ticket until the pause clears,
     * then reconnects at once.
     */
    @Synchronized
    private fun awaitNetworkResume(ticket: Int) {
        if (ticket != generation.get() || !wanted.get() || terminating.get()) return
        monitor?.cancel(false)
        monitor = null
        // Replacing pending keeps exactly one waiter, even when the monitor and the network
        // callback both call in.
        pending?.cancel(false)
        update(
            TunnelPhase.DEGRADED,
            "Сеть временно недоступна. Ждём восстановления…",
            "NETWORK_PAUSED",
        )
        pending = worker.schedule(
            {
                // Checked again because a stop or a newer reconnect may have happened during the 5
                // s wait.
                if (ticket != generation.get() || !wanted.get() || terminating.get()) return@schedule
                if (networkPaused()) {
                    awaitNetworkResume(ticket)
                } else {
                    queueReconnect(0, "Передача данных восстановилась. Подключаем KANAT…")
                }
            },
            5,
            TimeUnit.SECONDS,
        )
    }

    /**
     * After the selected network revalidates, this runs one health probe on the worker. Success
     * re-reports CONNECTED and failure queues a reconnect. It is skipped unless the core is
     * running for the current ticket and the phase is CONNECTED or DEGRADED.
     */
    @Synchronized
    private fun checkRecoveredNetwork() {
        if (!wanted.get() || terminating.get()) return
        // Only one check may be queued at a time. A repeated REVALIDATED event is dropped until
        // the finally block clears the flag.
        if (!recoveryCheckQueued.compareAndSet(false, true)) return
        val ticket = generation.get()
        worker.execute {
            try {
                if (ticket != generation.get()) return@execute
                val transportReady = transportTicket == ticket && tunnel != null
                if (
                    !transportReady ||
                    !wanted.get() ||
                    terminating.get() ||
                    TunnelState.status.value.phase !in
                    setOf(TunnelPhase.CONNECTED, TunnelPhase.DEGRADED)
                ) {
                    return@execute
                }
                val recovered = checkInternet(ticket, ConnectionProbeTiming.HEALTH_MS)
                // The probe can block for up to HEALTH_MS, so ticket, transport and pause state
                // are checked again before acting on its result.
                if (ticket != generation.get() || transportTicket != ticket || !wanted.get() || networkPaused()) return@execute
                if (recovered) connected(ticket) else queueReconnect(
                        delay = 0,
                        message = "Сеть восстановилась. Обновляем подключение…",
                    )
            } catch (_: Exception) {
            } finally {
                recoveryCheckQueued.set(false)
            }
        }
    }

    /**
     * Increments generation before anything else. This invalidates the health monitor, queued
     * checks and any attempt in flight, so only the newly scheduled attempt can succeed.
     */
    @Synchronized
    private fun queueReconnect(delay: Long, message: String) {
        if (!wanted.get() || terminating.get()) return
        val ticket = generation.incrementAndGet()
        pending?.cancel(false)
        cancelProbes()
        update(
            TunnelPhase.DEGRADED,
            message,
            if (networks.selected() == null) "NETWORK_UNAVAILABLE" else "RECONNECTING",
        )
        pending = worker.schedule({
            if (ticket == generation.get() && wanted.get() && !terminating.get()) {
                connectAttempt(ticket, true)
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * The one path that builds or rebuilds the connection. It always runs on the worker, through
     * the stages PROFILE, VPN_START and CONNECTION_CHECK. The stage reached chooses the failure
     * message, and only CONNECTION_CHECK failures with auto-reconnect on are retried.
     * expiryChecked marks the pass after an access refresh, which skips both the retry budget and
     * a second refresh.
     */
    private fun connectAttempt(
        ticket: Int,
        reconnecting: Boolean,
        expiryChecked: Boolean = false,
    ) {
        if (ticket != generation.get() || !wanted.get() || terminating.get()) return
        // A paused network is waited out first, so outages do not spend the reconnect budget.
        if (reconnecting && autoReconnect && networkPaused()) {
            awaitNetworkResume(ticket)
            return
        }
        // The budget is charged once per reconnect. The pass that follows an access refresh has
        // already been charged.
        if (reconnecting && !expiryChecked && !retry.startRecovery()) {
            fail(
                "Автоматические попытки закончились. Проверь интернет и нажми «Подключить» или открой помощь.",
                "RETRY_EXHAUSTED",
            )
            return
        }
        // Stops any previous core but keeps the interface established across reconnects.
        cleanupCore()
        val started = SystemClock.elapsedRealtime()
        var checkpoint = started
        val timings = mutableListOf<String>()
        diagnostic = ""
        var stage = "PROFILE"
        try {
            // VpnService.prepare returns an Intent when VPN consent is not held. That case is
            // handled exactly like a revocation.
            if (prepare(this) != null) {
                onRevoke()
                return
            }
            // Creates the interface only on the first attempt. Its check throws when the ticket or
            // ownership is stale, and the throw ends up as a PROFILE failure below.
            ensureTunnel(ticket)
            // Missing stored access throws here and is reported with the PROFILE message.
            val access = requireNotNull(EncryptedStore(this).connectionAccess())
            // expiresAt is compared against wall-clock seconds.
            if (!ConnectionHealth.accessValid(access.expiresAt, System.currentTimeMillis() / 1000)) {
                if (!expiryChecked) {
                    update(
                        if (reconnecting) {
                            TunnelPhase.DEGRADED
                        } else {
                            TunnelPhase.CONNECTING
                        },
                        "Проверяем, продлён ли доступ…",
                    )
                    // The refresh runs on accessWorker and the result is posted back to the
                    // worker, so connectAttempt resumes on its own thread. Passing expiryChecked =
                    // true means an access that is still expired then fails with ACCESS_EXPIRED
                    // instead of refreshing again.
                    accessWorker.execute {
                        val renewed = runCatching { (application as M24Application).refreshAccess.refresh() }
                        // Once onDestroy has shut the worker down, the result is dropped rather
                        // than submitted.
                        if (!worker.isShutdown) {
                            worker.execute {
                                if (ticket != generation.get() || !wanted.get() || terminating.get()) {
                                    return@execute
                                }
                                if (renewed.isSuccess) {
                                    connectAttempt(ticket, reconnecting, expiryChecked = true)
                                } else {
                                    fail(
                                        if (renewed.exceptionOrNull() is ActivationFailure.Denied) {
                                            "Доступ не подтверждён. Открой аккаунт, чтобы проверить подписку и устройство."
                                        } else {
                                            "Не удалось проверить продление. Открой аккаунт и повтори обновление доступа."
                                        },
                                        "ACCESS_EXPIRED",
                                    )
                                }
                            }
                        }
                    }
                    return
                }
                fail(
                    "Срок доступа закончился. Обнови доступ в аккаунте.",
                    "ACCESS_EXPIRED",
                )
                return
            }
            // Parsing, the compatibility adjustment and validate can all throw, and each is
            // reported under the PROFILE stage.
            val profile = RealityProfile.parse(access.profile).forConnection(
                ConnectionSettings(this).compatibility,
            )
            XrayEngine.validate(profile)
            checkpoint = measured(timings, checkpoint, this, started, "профиль")
            // A stop or reconnect may have arrived while the profile was being prepared. In that
            // case the attempt ends quietly.
            if (ticket != generation.get() || !wanted.get()) return
            stage = "VPN_START"
            update(
                if (reconnecting) {
                    TunnelPhase.DEGRADED
                } else {
                    TunnelPhase.CONNECTING
                },
                if (reconnecting) "Восстанавливаем VPN…" else "Запускаем VPN…",
            )
            // The core gets its own duplicate descriptor, so closing coreFd never closes the
            // tunnel itself.
            val fd = ParcelFileDescriptor.dup(tunnel!!.fileDescriptor).also { coreFd = it }.fd
            if (ticket != generation.get() || !wanted.get()) return
            // Passes a predicate that stays true only while this instance owns the state and this
            // ticket is current and wanted.
            XrayEngine.start(this, profile, fd) {
                TunnelState.owner.get() == this && ticket == generation.get() && wanted.get() && !terminating.get()
            }
            // Set only after start returns, so connected and checkRecoveredNetwork accept this
            // ticket only for a core that actually started.
            transportTicket = ticket
            checkpoint = measured(timings, checkpoint, this, started, "запуск VPN")
            stage = "CONNECTION_CHECK"
            update(
                if (reconnecting) TunnelPhase.DEGRADED else TunnelPhase.CONNECTING,
                "Проверяем интернет через KANAT…",
            )
            val connectionVerified = checkInternet(ticket, ConnectionProbeTiming.STARTUP_MS)
            checkpoint = measured(timings, checkpoint, this, started, "проверка связи")
            if (ticket != generation.get() || !wanted.get()) return
            // A verified tunnel resets the retry budget, reports CONNECTED and starts a monitor.
            // The monitor first runs 30 s later and then every 30 s after each run ends.
            if (connectionVerified) {
                retry.reset()
                connected(ticket)
                // A fresh health tracker per attempt, so failures counted against an older
                // connection do not carry over.
                val health = ConnectionHealth()
                monitor = worker.scheduleWithFixedDelay({
                    if (ticket != generation.get() || !wanted.get()) return@scheduleWithFixedDelay
                    val currentAccess = runCatching {
                        EncryptedStore(this).connectionAccess()
                    }.getOrNull()
                    // Re-reads the stored access on every tick. A changed deviceId, and also
                    // missing or unreadable access (null), fails with ACCESS_CHANGED.
                    if (currentAccess?.deviceId != access.deviceId) {
                        fail(
                            "Доступ этого телефона изменился. Открой аккаунт и проверь устройство.",
                            "ACCESS_CHANGED",
                        )
                        return@scheduleWithFixedDelay
                    }
                    if (
                        !ConnectionHealth.accessValid(
                            currentAccess.expiresAt,
                            System.currentTimeMillis() / 1000,
                        )
                    ) {
                        fail("Срок доступа закончился. Обнови доступ в аккаунте.", "ACCESS_EXPIRED")
                        return@scheduleWithFixedDelay
                    }
                    // Checked before probing, so a paused network never counts as a failed probe.
                    if (autoReconnect && networkPaused()) {
                        awaitNetworkResume(ticket)
                        return@scheduleWithFixedDelay
                    }
                    val probe = runCatching { checkInternet(ticket, ConnectionProbeTiming.HEALTH_MS) }.getOrDefault(false)
                    if (
                        ticket != generation.get() ||
                        !wanted.get()
                    ) {
                        return@scheduleWithFixedDelay
                    }
                    // Checked again because the network may have paused while the probe was
                    // running.
                    if (autoReconnect && networkPaused()) {
                        awaitNetworkResume(ticket)
                        return@scheduleWithFixedDelay
                    }
                    // record turns a run of probe results into HEALTHY, RETRYING or LOST. RETRYING
                    // keeps the tunnel and only degrades the status.
                    when (health.record(probe)) {
                        ConnectionHealth.Result.HEALTHY -> connected(ticket)
                        ConnectionHealth.Result.RETRYING -> update(
                            TunnelPhase.DEGRADED,
                            "Проверяем связь. Туннель сохранён…",
                        )
                        ConnectionHealth.Result.LOST -> {
                            if (autoReconnect) {
                                queueReconnect(0, "Связь потеряна. Переподключаемся…")
                            } else {
                                fail("Связь потеряна. Попробуй подключиться снова.", "CONNECTION_LOST")
                            }
                        }
                    }
                }, 30, 30, TimeUnit.SECONDS)
                return
            } else {
                // Throws into the catch below while the stage is CONNECTION_CHECK, so a failed
                // first probe follows the retry path.
                error("Tunnel validation failed")
            }
        } catch (_: Exception) {
            // Exceptions that belong to a stale ticket are discarded without any status change.
            if (ticket != generation.get() || !wanted.get()) return
            if (stage == "CONNECTION_CHECK" && autoReconnect && networkPaused()) {
                awaitNetworkResume(ticket)
                return
            }
            cleanupCore()
            // If nextDelay yields a delay, for example a few seconds, the reconnect is queued
            // after it. If it yields null, the budget is spent and the code falls through to fail
            // with stage CONNECTION_CHECK.
            if (stage == "CONNECTION_CHECK" && autoReconnect) {
                retry.nextDelay()?.let { delay ->
                    queueReconnect(
                        delay,
                        "Связь пока недоступна. Повторим подключение…",
                    )
                    return
                }
            }
            // The stage string serves both to choose the message and as the status stage code.
            fail(
                when (stage) {
                    "PROFILE" -> "Не удалось проверить доступ. Открой аккаунт и обнови его. Не удаляй приложение."
                    "VPN_START" -> "Не удалось запустить VPN. Попробуй ещё раз или открой помощь."
                    else -> "Не удалось восстановить связь. Проверь интернет или включи режим совместимости."
                },
                stage,
            )
        }
    }

    /**
     * Appends the time since the last checkpoint under the given label and rebuilds diagnostic
     * with the version, the mode and the total, then returns now as the next checkpoint. Example:
     * started = checkpoint = 1000 and now = 1350 give "профиль: 350 мс" and a total of 350. A next
     * label at 2000 adds 650 ms and a total of 1000.
     */
    private fun measured(
        timings: MutableList<String>,
        checkpoint: Long,
        service: M24VpnService,
        started: Long,
        label: String,
    ): Long {
        val now = SystemClock.elapsedRealtime()
        timings += "$label: ${now - checkpoint} мс"
        service.diagnostic =
            "${BuildConfig.VERSION_NAME} · режим: ${
                if (ConnectionSettings(service).compatibility) {
                    "совместимость"
                } else {
                    "обычный"
                }
            } · ${timings.joinToString(" · ")} · всего ${now - started} мс"
        return now
    }

    /**
     * Runs every 30 s on accessWorker, only while CONNECTED and with no network pause.
     * accessRefreshPolicy.begin decides, from monotonic time, wall-clock seconds and expiry,
     * whether a refresh is due now. A Denied result fails the tunnel only if the stored access and
     * recovery code are unchanged afterwards.
     */
    private fun refreshRunningAccess() {
        if (!wanted.get() || terminating.get() || networkPaused()) return
        if (TunnelState.status.value.phase != TunnelPhase.CONNECTED) return
        val currentStore = EncryptedStore(this)
        val beforeAccess = runCatching { currentStore.connectionAccess() }.getOrNull() ?: return
        val recoveryCode = runCatching { currentStore.recoveryCode() }.getOrNull() ?: return
        val now = SystemClock.elapsedRealtime()
        if (!accessRefreshPolicy.begin(
                now,
                System.currentTimeMillis() / 1000,
                beforeAccess.expiresAt,
            )
        ) {
            return
        }
        try {
            (application as M24Application).refreshAccess.refresh()
        } catch (denied: ActivationFailure.Denied) {
            // The failure decision moves to the worker, so it is ordered with connect attempts and
            // monitor ticks.
            if (!worker.isShutdown) worker.execute {
                val latestAccess = runCatching { currentStore.connectionAccess() }.getOrNull()
                // Any change in deviceId, expiry or profile means access was replaced in the
                // meantime. The denial then no longer applies to it, and the tunnel is left
                // running.
                if (
                    !wanted.get() ||
                    terminating.get() ||
                    latestAccess?.deviceId != beforeAccess.deviceId ||
                    latestAccess.expiresAt != beforeAccess.expiresAt ||
                    latestAccess.profile != beforeAccess.profile
                ) return@execute
                val latestRecoveryCode =
                    runCatching { currentStore.recoveryCode() }.getOrNull()
                if (latestRecoveryCode == recoveryCode) {
                    fail(
                        "Сервер не подтвердил доступ. Проверь подписку и устройство в аккаунте.",
                        "ACCESS_CHANGED",
                    )
                }
            }
        } catch (_: Exception) {
            // Other refresh errors leave the running tunnel untouched.
        }
    }

    /**
     * Starts one probe per endpoint through the shared probes limiter and lets checkAny combine
     * their results. The finally block sets finishedNow, so probe loops still running stop once
     * the call returns.
     */
    private fun checkInternet(ticket: Int, timeoutMs: Long): Boolean {
        val finishedNow = AtomicBoolean(false)
        // Because && binds tighter than ||, a network pause ends the probes only when
        // auto-reconnect is on.
        val finished = {
            finishedNow.get() || ticket != generation.get() || !wanted.get() ||
                autoReconnect && networkPaused() ||
                Thread.currentThread().isInterrupted
        }
        try {
            return probes.checkAny(
                timeoutMs,
                finished,
                listOf(
                    "https://www.gstatic.com/generate_204",
                    "https://cp.cloudflare.com/generate_204",
                ).map { endpoint -> { probeInternet(timeoutMs, endpoint, finished) } },
            )
        } finally {
            finishedNow.set(true)
        }
    }

    /**
     * Until the deadline, looks for the VPN network carrying the tunnel's IPv4 address from
     * ensureTunnel. It opens the request on that Network so the request travels through the tunnel
     * rather than the default network. Only HTTP 204 counts as success. It sleeps 100 ms while the
     * interface is not yet visible and 400 ms after each failed request.
     */
    private fun probeInternet(
        timeoutMs: Long,
        endpoint: String,
        finished: () -> Boolean,
    ): Boolean {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (!finished() && SystemClock.elapsedRealtime() < deadline) {
            val activeTunnel = cm.allNetworks.firstOrNull { candidate ->
                val caps = cm.getNetworkCapabilities(candidate)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                    cm.getLinkProperties(candidate)?.linkAddresses.orEmpty()
                    .any { address -> address.address.hostAddress == "10.77.0.2" }
            }
            if (activeTunnel == null) {
                if (!finished()) Thread.sleep(100)
                continue
            }
            var openedConnection: HttpURLConnection? = null
            try {
                val connection = activeTunnel.openConnection(URL(endpoint))
                    as HttpURLConnection
                openedConnection = connection
                connections += connection
                // Each request's timeouts are derived from the time left before the deadline.
                val timeout =
                    ConnectionProbeTiming.requestTimeoutMs(
                        deadline - SystemClock.elapsedRealtime(),
                    )
                connection.connectTimeout = timeout
                connection.readTimeout = timeout
                // Redirects are not followed, so a portal's redirect shows up as a non-204
                // response rather than a success.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("User-Agent", "M24-Connectivity/1")
                // responseCode is what actually sends the request, so cancellation is checked just
                // before it.
                if (finished()) return false
                if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    // A 204 counts only if the probe was not cancelled and the deadline has not
                    // passed.
                    if (!finished() && SystemClock.elapsedRealtime() < deadline) return true
                }
            } catch (_: Exception) {
                // Retried after a short pause until the deadline passes.
            } finally {
                // Each connection leaves the shared set and is disconnected, whether the request
                // succeeded or failed.
                openedConnection?.let {
                    connections -= it
                    it.disconnect()
                }
            }
            if (!finished()) Thread.sleep(400)
        }
        return false
    }

    private fun cancelProbes() {
        // Errors from disconnecting are ignored so that every open connection is still attempted.
        connections.forEach { connection ->
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Under the monitor: clears wanted, bumps generation and aborts pending work. Cleanup is then
     * queued on the worker behind any running task. Only afterwards, on the main thread, does it
     * stop the service, and only if no newer start arrived.
     */
    private fun stopTunnel(message: String) {
        synchronized(this) {
            wanted.set(false)
            generation.incrementAndGet()
            pending?.cancel(false)
            cancelProbes()
            val stopToken = lastStartId
            update(TunnelPhase.STOPPING, "Отключаем KANAT…")
            worker.execute {
                cleanupTransport()
                main.post {
                    if (!wanted.get() && lastStartId == stopToken && !terminating.get()) {
                        terminating.set(true)
                        update(TunnelPhase.STOPPING, message)
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        // stopSelfResult refuses when a newer startId exists. terminating is then
                        // cleared so the service can run again.
                        if (!stopSelfResult(stopToken)) terminating.set(false)
                    }
                }
            }
        }
    }

    /**
     * Stops the core but keeps the interface, so the service stays running in FAILED. The appended
     * text depends on whether the interface exists.
     */
    @Synchronized
    private fun fail(message: String, stage: String) {
        wanted.set(false)
        generation.incrementAndGet()
        pending?.cancel(false)
        cancelProbes()
        cleanupCore()
        update(
            TunnelPhase.FAILED,
            message + if (tunnel != null) {
                " Интернет заблокирован до подключения или явного отключения защиты."
            } else {
                " VPN-интерфейс не создан. Блокировку вне VPN обеспечивает только Android, если она включена."
            },
            stage,
        )
    }

    /**
     * Runs under interfaceLock, the lock onCreate takes to set the owner. The check throws unless
     * this instance still owns the state and the ticket is current. The interface uses MTU 1280,
     * single-host IPv4 and IPv6 addresses, default routes for both families so all traffic enters
     * it, and two DNS servers. checkNotNull turns a null from establish into an exception.
     */
    private fun ensureTunnel(ticket: Int) {
        synchronized(TunnelState.interfaceLock) {
            check(TunnelState.owner.get() == this && ticket == generation.get() && wanted.get() && !terminating.get())
            if (tunnel != null) return
            tunnel = checkNotNull(
                Builder()
                    .setSession("KANAT")
                    .setMtu(1_280)
                    .addAddress("10.77.0.2", 32)
                    .addAddress("fd24:77::2", 128)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("1.0.0.1")
                    .setConfigureIntent(openApp())
                    .establish(),
            )
        }
    }

    /**
     * transportTicket is cleared first so connected stops accepting the old core. The engine is
     * stopped before its descriptor is closed. Errors from either step are ignored.
     */
    private fun cleanupCore() {
        transportTicket = null
        monitor?.cancel(false)
        monitor = null
        cancelProbes()
        runCatching { XrayEngine.stop(this) }
        runCatching { coreFd?.close() }
        coreFd = null
    }

    /**
     * Used only by stopTunnel and onDestroy. Failures and reconnects keep the interface.
     */
    private fun cleanupTransport() {
        cleanupCore()
        runCatching { tunnel?.close() }
        tunnel = null
    }

    override fun onCreate() {
        super.onCreate()
        // Claims ownership under the interface lock. From then on, updates from any older instance
        // are ignored.
        synchronized(TunnelState.interfaceLock) { TunnelState.owner.set(this) }
    }

    /**
     * The whole command runs under the instance monitor. A stop is honoured only when
     * VpnStartPolicy.mayStop accepts the always-on and keyguard state. Connect, the system VPN
     * action and a null intent (a sticky restart) go on to start; any other action is ignored.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        synchronized(this) {
        lastStartId = startId
        when (intent?.action) {
            ACTION_STOP -> {
                if (
                    !VpnStartPolicy.mayStop(
                        alwaysOnActive(),
                        getSystemService(KeyguardManager::class.java).isKeyguardLocked,
                    )
                ) {
                    return START_STICKY
                }
                rememberProtection(false)
                restartRequested.set(false)
                stopTunnel("VPN отключён")
                return START_NOT_STICKY
            }
            ACTION_CONNECT, CONTROL_ACTION, null -> Unit
            else -> return START_NOT_STICKY
        }
        if (intent?.action == CONTROL_ACTION && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            legacySystemStart = true
        }
        // A start counts as system-controlled when it came through the system VPN action or
        // always-on is active.
        val controlledActivation =
            intent?.action == CONTROL_ACTION || alwaysOnActive()
        if (
            !VpnStartPolicy.shouldConnect(
                intent?.action,
                protectionPreferences.getBoolean("requested", false),
                controlledActivation,
            )
        ) {
            // stopSelf(startId) does not stop the service if a newer start command has already
            // arrived.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A stop is still finishing. The connect is deferred to onDestroy, which restarts the
        // service.
        if (terminating.get()) {
            restartRequested.set(true)
            return START_STICKY
        }
        if (!wanted.compareAndSet(false, true)) return START_STICKY
        rememberProtection(true)
        autoReconnect = ConnectionSettings(this).autoReconnect
        update(TunnelPhase.CONNECTING, "Проверяем доступ и подключение…")
        try {
            // Foreground start with notification id 24. From Android 14 it needs an explicit type,
            // here system-exempted. A failure here makes the catch report VPN_START.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Подключение KANAT",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    24,
                    notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
            } else {
                startForeground(24, notification())
            }
            // Existing networks are seeded before the callback is registered, so a selection
            // exists before the first event. Registration happens only once per instance.
            if (!callbackRegistered) {
                cm.allNetworks.forEach { network ->
                    cm.getNetworkCapabilities(network)?.let {
                        networks.update(network, candidate(it))
                    }
                }
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    networkCallback,
                )
                callbackRegistered = true
            }
        } catch (_: Exception) {
            wanted.set(false)
            // terminating is set so that later connects wait for onDestroy instead of starting in
            // this failed instance.
            terminating.set(true)
            update(
                TunnelPhase.FAILED,
                "Android не разрешил запустить VPN. Открой приложение и попробуй снова.",
                "VPN_START",
            )
            stopSelf()
            return START_NOT_STICKY
        }
        val ticket = generation.incrementAndGet()
        // retry.reset runs on the worker, so it is ordered after any earlier task that might still
        // spend the budget.
        worker.execute {
            retry.reset()
            connectAttempt(ticket, reconnecting = false)
        }
        // The access refresh monitor is created once per instance and keeps running across stops
        // until onDestroy.
        if (accessMonitor == null) {
            accessMonitor =
                accessWorker.scheduleWithFixedDelay(
                    { refreshRunningAccess() },
                    30,
                    30,
                    TimeUnit.SECONDS,
                )
        }
        return START_STICKY
        }
    }

    /**
     * Also called by connectAttempt when consent is missing. It clears the persisted request so a
     * later start does not reconnect on its own.
     */
    override fun onRevoke() {
        rememberProtection(false)
        legacySystemStart = false
        restartRequested.set(false)
        stopTunnel("Разрешение KANAT отозвано или включён другой VPN")
    }

    /**
     * Tears down in order: unregisters callbacks and clears network state, interrupts access
     * refresh with shutdownNow, then queues interface cleanup on the worker. worker.shutdown still
     * runs tasks that were already submitted. A deferred restart runs on the main thread only if
     * one was requested, this instance is still the owner, and VPN consent is still held.
     */
    @Synchronized
    override fun onDestroy() {
        wanted.set(false)
        terminating.set(true)
        generation.incrementAndGet()
        pending?.cancel(false)
        cancelProbes()
        if (callbackRegistered) runCatching { cm.unregisterNetworkCallback(networkCallback) }
        networks.clear()
        recoverySignals.clear()
        observedNetworkLoss.set(false)
        accessMonitor?.cancel(true)
        accessWorker.shutdownNow()
        worker.execute {
            cleanupTransport()
            update(
                TunnelPhase.OFF,
                "VPN остановлен. Блокировка вне VPN зависит от настроек Android.",
            )
            main.post {
                if (
                    restartRequested.getAndSet(false) &&
                    TunnelState.owner.get() == this &&
                    prepare(this) == null
                ) {
                    runCatching {
                        startForegroundService(
                            Intent(this, M24VpnService::class.java).setAction(ACTION_CONNECT),
                        )
                    }.onFailure {
                        update(
                            TunnelPhase.FAILED,
                            "Открой KANAT, чтобы повторить подключение.",
                            "VPN_START",
                        )
                    }
                }
            }
        }
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Reports CONNECTED only for the current ticket with a matching running core, while wanted,
     * not terminating and not paused.
     */
    private fun connected(ticket: Int) {
        synchronized(this) {
            if (ticket == generation.get() && transportTicket == ticket && wanted.get() && !terminating.get() && !networkPaused()) {
                update(TunnelPhase.CONNECTED, "Интернет через KANAT проверен")
            }
        }
    }

    /**
     * Reports each deviceId once per process through the companion set, on a separate thread.
     */
    private fun reportFirstConnection() {
        val store = EncryptedStore(this)
        val account = store.access() ?: return
        val code = store.recoveryCode() ?: return
        // add returns false when this device was already reported, including while a report is
        // still in flight.
        if (!reportedConnections.add(account.deviceId)) return
        Thread(
            {
                try {
                    EmailAccountApi().run {
                        try {
                            loginDevice(code)
                            confirmConnection(account.deviceId)
                        } finally {
                            close()
                        }
                    }
                } catch (_: Exception) {
                    // Forget the device so a later connection reports it again.
                    reportedConnections.remove(account.deviceId)
                }
            },
            "m24-connection-confirmation",
        ).start()
    }

    /**
     * Builds the full status, including diagnostic, whether an interface exists, and the
     * protection flags. CONNECTED also triggers the first-connection report. The notification is
     * reposted only while a connection is wanted or an interface exists, and from Android 13 only
     * with notification permission.
     */
    private fun update(
        phase: TunnelPhase,
        message: String,
        stage: String? = null,
    ) {
        if (TunnelState.owner.get() != this) return
        TunnelState.mutable.value =
            TunnelStatus(
                phase,
                message,
                stage,
                diagnostic,
                tunnel != null,
                alwaysOnActive(),
                lockdownActive(),
            )
        if (phase == TunnelPhase.CONNECTED) {
            runCatching { reportFirstConnection() }
        }
        if (
            (wanted.get() || tunnel != null) &&
            (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            )
        ) {
            runCatching {
                getSystemService(NotificationManager::class.java).notify(24, notification())
            }
        }
    }

    /**
     * Immutable intent with request code 0, shared by the interface configure intent and the
     * notification tap.
     */
    private fun openApp() =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun notification(): Notification {
        // When always-on is active the label points to VPN settings, but the action still opens
        // DisconnectActivity.
        val disconnect =
            Notification.Action.Builder(
                null,
                if (alwaysOnActive()) "Настройки VPN" else "Отключить",
                PendingIntent.getActivity(
                    this,
                    29,
                    Intent(this, DisconnectActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            ).apply {
                // From Android S the disconnect action requires the device to be unlocked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAuthenticationRequired(true)
                }
            }.build()
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_m24_tile)
            .setContentTitle("KANAT")
            .setContentText(TunnelState.status.value.message)
            .setContentIntent(openApp())
            .setOngoing(true)
            .addAction(disconnect)
            .build()
    }

    companion object {
        const val ACTION_CONNECT = "app.m24.connect.CONNECT"
        /**
         * The stop action that onStartCommand honours. Even then, VpnStartPolicy.mayStop can
         * refuse it.
         */
        const val ACTION_STOP = "app.m24.connect.STOP_CONFIRMED"
        /**
         * The action the system itself uses to bind or start VPN services, as in always-on starts.
         */
        private const val CONTROL_ACTION = VpnService.SERVICE_INTERFACE
        private const val CHANNEL = "m24-vpn"
        /**
         * Shared by every instance and limited to two slots, matching the two endpoints probed at
         * once.
         */
        private val probes = BoundedProbe(slots = 2)
        /**
         * Lives for the whole process, so a device is reported once even if the service restarts.
         */
        private val reportedConnections =
            java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    }
}
