/*
 * Hosts the app's Compose UI and runs the VPN start sequence. A connect request goes from
 * requestConnection through the system VPN consent, then a one-time notification permission prompt
 * on API 33+, and finally starts M24VpnService in the foreground with ACTION_CONNECT. A failure at
 * any of these steps is written into TunnelState.mutable so the screens show it. Navigation is a
 * saveable stack of screen-name strings whose last entry picks the screen, and links accepted by
 * AccountReturnLink bump accountReturn, which an effect turns into opening or resuming the account
 * screen.
 */
package app.m24.connect

import android.Manifest
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped, so it is the same instance that viewModel() returns inside setContent, and
     * onResume resumes the model the screens render.
     */
    private val accountModel: AccountModel by viewModels()
    /**
     * A counter, not a flag: each accepted link adds one, so the effect keyed on it reruns even
     * when the same link arrives twice. Zero means no link yet.
     */
    var accountReturn by mutableLongStateOf(0L)
        private set
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. A refused consent becomes a FAILED status tagged "VPN_PERMISSION".
     */
    private val permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startTunnel() else TunnelState.mutable.value = TunnelStatus(TunnelPhase.FAILED, "Разрешение VPN не выдано. Нажмите «Попробовать снова» и разрешите подключение в окне Android.", "VPN_PERMISSION")
    }
    /**
     * Ignores the grant result, so the service starts whether notifications were allowed or not.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        launchTunnelService()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the one that
        // created the activity.
        setIntent(intent)
        acceptNavigation(intent)
    }

    override fun onResume() {
        super.onResume()
        // Only acts when a tunnel owner is currently registered; get() returning null skips the
        // refresh.
        TunnelState.owner.get()?.refreshProtectionStatus()
        accountModel.resume()
    }

    private fun acceptNavigation(intent: Intent?) {
        // A null intent passes null action and data to accepts.
        if (AccountReturnLink.accepts(intent?.action, intent?.dataString)) accountReturn += 1L
    }

    fun requestConnection() {
        // prepare returns null once consent is already granted, so the dialog is skipped and the
        // tunnel starts at once.
        val intent = VpnService.prepare(this)
        if (intent != null) permission.launch(intent) else startTunnel()
    }

    private fun startTunnel() {
        // The same preferences file holds the consent flag written in the connection-confirm
        // effect.
        val preferences = getSharedPreferences("connection-settings", Context.MODE_PRIVATE)
        if (
            Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !preferences.getBoolean("notificationsAsked", false)
        ) {
            // The flag is saved before the prompt opens, so a denied or dismissed prompt is never
            // shown again and later connects go straight to the service.
            preferences.edit().putBoolean("notificationsAsked", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        launchTunnelService()
    }

    private fun launchTunnelService() {
        try {
            // startForegroundService can throw on newer Android versions, for example when
            // background starts are not allowed; the catch turns that into a FAILED status with no
            // code.
            startForegroundService(
                Intent(this, M24VpnService::class.java)
                    .setAction(M24VpnService.ACTION_CONNECT),
            )
        } catch (_: Exception) {
            TunnelState.mutable.value = TunnelStatus(TunnelPhase.FAILED, "Android не разрешил запуск VPN. Попробуйте снова.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a link that launched the activity; later links arrive through onNewIntent.
        acceptNavigation(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            M24Theme {
                val model: ActivationModel = viewModel()
                val account: AccountModel = viewModel()
                val status by TunnelState.status.collectAsState()
                // Survives recreation. The stack always starts with "home", and back never pops
                // below one entry.
                var screenStack by rememberSaveable {
                    mutableStateOf(arrayListOf("home"))
                }
                val screen = screenStack.last()
                val canNavigateBack = screenStack.size > 1

                // Pushes a screen unless it is already the current one.
                fun navigate(destination: String) {
                    // A new list is assigned instead of mutating in place so the state change
                    // triggers recomposition. Example: ["home"] plus "help" gives ["home","help"];
                    // navigating to "help" again does nothing.
                    if (screen != destination) screenStack = ArrayList(screenStack + destination)
                }

                fun back() {
                    if (screenStack.size > 1) screenStack = ArrayList(screenStack.dropLast(1))
                }

                BackHandler(enabled = canNavigateBack, onBack = { back() })
                val onboarding = remember { QuickTileOnboarding(this) }
                var dialogVisible by remember { mutableStateOf(false) }
                var quickTileMessage by remember { mutableStateOf("") }

                val phase = status.phase
                // Rechecked on every phase change. The offer is marked handled once shown, so the
                // dialog does not reappear.
                LaunchedEffect(phase) {
                    // A throwaway holder that updateTileInvite may set; only a true value opens
                    // the dialog and marks the offer handled.
                    val invite = mutableStateOf(false)
                    updateTileInvite(onboarding, mutableStateOf(status), invite)
                    if (invite.value) {
                        dialogVisible = true
                        onboarding.dismiss()
                    }
                }

                // Skipped on first composition while the counter is 0. Without a session nothing
                // happens; on an account screen the model is resumed instead of pushing a
                // duplicate entry.
                LaunchedEffect(accountReturn) {
                    if (accountReturn > 0 && AuthSession.hasSession(this@MainActivity)) {
                        if (screen == "account" || screen == "signup") {
                            account.resume(true)
                        } else {
                            navigate("account")
                        }
                    }
                }

                LaunchedEffect(model.confirmConnection) {
                    // The effect reruns whenever the flag flips, including back to false, which
                    // must do nothing.
                    if (!model.confirmConnection) return@LaunchedEffect
                    confirmConnection(model, this@MainActivity)
                    val preferences = getSharedPreferences("connection-settings", Context.MODE_PRIVATE)
                    // Recorded only after confirmConnection returns inside this effect.
                    preferences.edit().putBoolean("firstConnectionConsent", true).apply()
                }

                // In these phases the main button manages the running tunnel instead of starting a
                // new one.
                val controlled = status.phase in setOf(TunnelPhase.CONNECTING, TunnelPhase.CONNECTED, TunnelPhase.DEGRADED, TunnelPhase.STOPPING)
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        when (screen) {
                            "account", "signup" -> AccountScreen(
                                account,
                                model,
                                status,
                                ::back,
                                { navigate("settings") },
                                { navigate("help") },
                                { navigate("updates") },
                                { navigate("about") },
                                { navigate("payment") },
                                { navigate("support") },
                                { startActivity(Intent(this@MainActivity, DisconnectActivity::class.java)) },
                                startAtSignup = screen == "signup",
                            )
                            "support" -> SupportScreen(::back)
                            "payment" -> PaymentScreen(
                                account,
                                ::back,
                                { navigate("support") },
                                { startActivity(Intent(this@MainActivity, DisconnectActivity::class.java)) },
                            )
                            "settings" -> SettingsScreen(
                                status,
                                ::back,
                                this@MainActivity::addQuickTile,
                            )
                            "updates" -> UpdatesScreen(::back)
                            "help" -> HelpScreen(
                                status,
                                ::back,
                                { navigate("support") },
                                { navigate("settings") },
                                { navigate("updates") },
                                { navigate("account") },
                            )
                            "about" -> AboutScreen(
                                ::back,
                                { navigate("support") },
                            )
                            else -> ConnectHome(
                                status,
                                model,
                                {
                                    // Order matters: an active tunnel is checked first so it is
                                    // never restarted, recovery goes to the account screen before
                                    // any connect, and only a ready model requests the VPN;
                                    // otherwise preparation runs and connects afterwards.
                                    when {
                                        controlled -> startActivity(Intent(this@MainActivity, DisconnectActivity::class.java))
                                        model.recoveryMode || (!model.hasAccess && model.canRecover) -> navigate("account")
                                        model.ready -> requestConnection()
                                        else -> model.prepare(connectAfter = true)
                                    }
                                },
                                { startActivity(Intent(this@MainActivity, DisconnectActivity::class.java)) },
                                { navigate("help") },
                                { navigate("account") },
                                { navigate("support") },
                                dialogVisible,
                                quickTileMessage,
                                { navigate("signup") },
                                {
                                    // The dialog is hidden before the system tile request opens;
                                    // the outcome message lands in quickTileMessage for
                                    // ConnectHome to show.
                                    dialogVisible = false
                                    addQuickTile { quickTileMessage = it }
                                },
                                {
                                    // Dismissing marks the offer handled so the phase effect does
                                    // not reopen it.
                                    onboarding.dismiss()
                                    dialogVisible = false
                                },
                            )
                        }
                    }
                    // Tabs reset history to home or home plus one screen, so back from any tab
                    // returns home and deeper entries are dropped.
                    KanatNavigation(screen) { destination ->
                        screenStack = if (destination == "home") arrayListOf("home") else arrayListOf("home", destination)
                    }
                }
            }
        }
    }

    fun addQuickTile(result: (String) -> Unit) {
        // Below API 33 it returns without calling result, so the caller gets no message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val onboarding = QuickTileOnboarding(this)
        // Marked handled before the request, so the invite stays closed whatever the outcome.
        onboarding.dismiss()
        try {
            // The callback runs on mainExecutor, so result can write Compose state directly.
            getSystemService(StatusBarManager::class.java).requestAddTileService(
                ComponentName(this, M24TileService::class.java),
                "KANAT",
                Icon.createWithResource(this, R.drawable.ic_m24_tile),
                mainExecutor,
            ) { outcome ->
                if (outcome == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED || outcome == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
                    // Both added and already-added count as the tile being present.
                    onboarding.added(true)
                }
                // Any outcome code other than the three listed falls back to the manual drag
                // instruction.
                result(
                    when (outcome) {
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "KANAT добавлен в шторку."
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "KANAT уже есть в шторке. Положение можно изменить вручную."
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "Добавление отменено. Можно добавить кнопку позже."
                        else -> "Откройте редактирование шторки и перетащите KANAT вручную."
                    },
                )
            }
        } catch (_: Exception) {
            // If the request itself throws, the user gets the same manual instruction as for an
            // unknown outcome.
            result("Откройте редактирование шторки и перетащите KANAT вручную.")
        }
    }
}
