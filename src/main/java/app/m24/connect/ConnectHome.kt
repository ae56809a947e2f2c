/*
 * Draws the main VPN screen from a TunnelStatus and an ActivationModel, and maps tunnel error
 * codes to user-facing text. ConnectHome first derives flags from the tunnel phase and the model.
 * It then picks the title, subtitle and button label through ordered when chains. Two effects run
 * beside the layout: one loads the access expiry off the main thread, and the other keeps the
 * shown error text in step with the tunnel and the model. The layout switches between a sign-up
 * page and a status card. Every action is passed back out through callbacks, and only the dialog
 * flag, the error text and the expiry are held locally.
 */
package app.m24.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val accountIconLambda: @Composable () -> Unit = { M24Icon(M24Glyph.ACCOUNT, M24Ink) }

private val hours48Lambda: @Composable () -> Unit = { Text("48 часов бесплатно · без карты", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) }

private val startFreeButtonLambda: @Composable RowScope.() -> Unit = { Text("Начать бесплатно") }

private val alreadyAccountButtonLambda: @Composable RowScope.() -> Unit = { Text("Уже есть аккаунт") }

private val checkSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Проверить подписку и доступ") }

private val helpConnectionButtonLambda: @Composable RowScope.() -> Unit = { Text("Помочь с подключением") }

private val addKanatButtonLambda: @Composable RowScope.() -> Unit = { Text("Добавить кнопку KANAT") }

private val laterButtonLambda: @Composable RowScope.() -> Unit = { Text("Позже") }

private val globeTileLambda: @Composable () -> Unit = { M24IconTile(M24Glyph.GLOBE, M24Blue) }

private val columnContentLambda: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Сервер настроен из вашего профиля. Добавлять ключ вручную не нужно."
                )
                M24Notice("Выбор другой страны пока недоступен.")
            } }

private val yourConnectionTextLambda: @Composable () -> Unit = { Text("Ваше подключение") }

private val understoodButtonLambda: @Composable RowScope.() -> Unit = { Text("Понятно") }

/**
 * Stateless apart from local UI state: all real actions go through the callbacks, so the caller
 * decides what a tap does in each phase. If onSignup is not given, it falls back to onAccount, so
 * the sign-up button then opens the account screen.
 */
@Composable
fun ConnectHome(
    tunnel: TunnelStatus,
    model: ActivationModel,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onHelp: () -> Unit,
    onAccount: () -> Unit,
    onSupport: () -> Unit,
    tileInvite: Boolean = false,
    tileNotice: String = "",
    onSignup: () -> Unit = onAccount,
    onAddTile: () -> Unit = {},
    onDismissTile: () -> Unit = {},
) {
    // The context is read here, during composition, because the LaunchedEffect body below is a
    // plain suspend block and cannot read composition locals itself.
    val context = LocalContext.current
    // Saved with rememberSaveable, so an open dialog survives rotation and process recreation.
    var showAccountDialog by rememberSaveable { mutableStateOf(false) }
    // Holds the error text shown under the main content. It is saveable because it is a String,
    // and it is set only by the second LaunchedEffect.
    var issue by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept with plain remember rather than saved, because the expiry effect reloads it whenever
    // the screen re-enters composition.
    var expiry by remember { mutableStateOf<Long?>(null) }

    val phase = tunnel.phase
    val connecting = phase == TunnelPhase.CONNECTING
    val stopping = phase == TunnelPhase.STOPPING
    // Counts both settled and transitional phases as running. FAILED and every phase not listed
    // count as not running, and that is what lets the sign-up layout appear.
    val running = phase in setOf(
        TunnelPhase.CONNECTING,
        TunnelPhase.CONNECTED,
        TunnelPhase.DEGRADED,
        TunnelPhase.STOPPING,
    )
    // For example, a user with no access who can recover, is not in recovery mode and has an idle,
    // non-blocking tunnel sees the sign-up layout. If any one of these differs, for instance the
    // tunnel is connecting, the status card is shown instead.
    val signupNeeded = !model.hasAccess && model.canRecover && !model.recoveryMode && !running && !tunnel.blocking
    // Passed as the first argument to KanatWingHero. It is true while the model is working or the
    // tunnel is connecting or degraded.
    val pending = model.busy || connecting || phase == TunnelPhase.DEGRADED
    // While the tunnel runs, the button stays enabled even if the model is busy, so the user can
    // still stop the tunnel. For example, busy with CONNECTED gives enabled, while busy with an
    // idle tunnel gives disabled. It is always disabled during STOPPING.
    val actionEnabled = (running || !model.busy) && !stopping
    // The first matching branch wins, so tunnel phases take priority over model state. A blocking
    // FAILED must be tested before the plain FAILED branch, or it would never be chosen.
    val title = when {
        phase == TunnelPhase.CONNECTED -> "VPN подключён"
        connecting -> "Подключаем VPN"
        phase == TunnelPhase.DEGRADED -> "Восстанавливаем связь"
        phase == TunnelPhase.STOPPING -> "Отключаем VPN"
        phase == TunnelPhase.FAILED && tunnel.blocking -> "Интернет приостановлен"
        phase == TunnelPhase.FAILED -> "Не удалось подключиться"
        model.busy -> "Готовим доступ"
        model.recoveryMode -> "Продолжим подключение"
        else -> "Всё готово к подключению"
    }
    val subtitle = when {
        // When Android's always-on mode controls a running tunnel, this subtitle replaces every
        // phase-specific one.
        tunnel.alwaysOn && running -> "Постоянным VPN управляет Android"
        phase == TunnelPhase.CONNECTED -> "Можно вернуться к своим приложениям"
        tunnel.blocking && phase == TunnelPhase.FAILED -> "Защита не пропускает трафик без VPN"
        phase == TunnelPhase.DEGRADED -> "Ждём сеть и пробуем подключиться снова"
        connecting -> "Проверяем связь с сервером"
        stopping -> "Завершаем текущее соединение"
        model.recoveryMode -> "Войдите по почте. Сохранённый перенос не потерян"
        model.busy -> "Проверяем сохранённый доступ на телефоне"
        phase == TunnelPhase.FAILED -> "Проверьте причину ниже и повторите подключение"
        else -> "Нажмите кнопку и разрешите VPN в окне Android"
    }
    val buttonTitle = when {
        stopping -> "Отключаем…"
        // With always-on, the labels for connected and connecting name the protection settings
        // instead of stopping. The same onConnect callback is wired for every label, so the caller
        // must tell these cases apart.
        phase == TunnelPhase.CONNECTED -> if (tunnel.alwaysOn) "Настройки защиты" else "Отключить VPN"
        connecting || phase == TunnelPhase.DEGRADED -> if (tunnel.alwaysOn) "Настройки защиты" else "Остановить"
        model.recoveryMode -> "Восстановить доступ"
        // This label comes before the busy check, so a user without access who can recover sees
        // the sign-in label even while the model is busy.
        !model.hasAccess && model.canRecover -> "Войти или создать аккаунт"
        model.busy -> "Готовим доступ…"
        phase == TunnelPhase.FAILED -> "Попробовать снова"
        else -> "Подключить VPN"
    }

    // Restarts, and cancels the previous run, whenever access or phase changes, so the expiry is
    // read again after each tunnel transition. The lookup runs on Dispatchers.IO, and expiry is
    // null whenever there is no access.
    LaunchedEffect(model.hasAccess, phase) {
        expiry = if (model.hasAccess) withContext(Dispatchers.IO) { expiresAtLookup(context) } else null
    }
    // Keyed on the whole tunnel value and the model's problem. CONNECTED clears both the local
    // text and the model's problem, while DEGRADED clears only the local text. FAILED builds two
    // lines, for example the mapped text for "NETWORK_UNAVAILABLE", a newline, and then
    // tunnel.message. In other phases a non-null model problem replaces the text, and otherwise
    // the previous text stays.
    LaunchedEffect(tunnel, model.problem) {
        when (phase) {
            TunnelPhase.CONNECTED -> {
                issue = null
                model.clearProblem()
            }
            TunnelPhase.DEGRADED -> issue = null
            TunnelPhase.FAILED -> issue = connectionProblem(tunnel.code) + "\n" + tunnel.message
            else -> if (model.problem != null) issue = model.problem
        }
    }

    // safeDrawingPadding is applied before verticalScroll so that the content stays clear of the
    // system bars while the long sign-up layout scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(M24Background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KanatWordmark()
            Spacer(Modifier.weight(1f))
            // A 48 dp icon button with an explicit content description, because the icon alone
            // carries no text for accessibility services.
            IconButton({ onAccount() }, Modifier.size(48.dp).semantics {
                contentDescription = "Личный кабинет"
            }) {
                M24Icon(M24Glyph.ACCOUNT, M24Muted)
            }
        }

        if (signupNeeded) {
            // Sign-up layout for users without access who can still get it
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = RoundedCornerShape(30.dp)) {
                    Text(
                        "STEALTH VPN ДЛЯ ANDROID",
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.9.sp,
                    )
                }
                Text(
                    "Ваш VPN.\nВсё просто.",
                    fontSize = 38.sp,
                    lineHeight = 43.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-1.3).sp,
                )
                M24Notice("Попробуйте KANAT в своей сети. Подтвердите почту — доступ появится в приложении автоматически.")
            }
            // Both buttons in this card are disabled while the model is busy, which prevents a
            // second sign-up or sign-in from starting during work already in progress.
            M24Card {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    KanatWingHero(false, false, Modifier.size(92.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("Начните со своего телефона", fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
                        M24Notice("Одна кнопка для VPN. Помощь всегда рядом.")
                    }
                }
                M24ActionButton(onSignup, Modifier.fillMaxWidth(), !model.busy) { Text("Попробовать VPN") }
                M24SecondaryButton(onAccount, Modifier.fillMaxWidth(), !model.busy) { Text("Уже есть аккаунт") }
                M24Notice("Новому аккаунту — 48 часов. Затем 150 ₽ за 30 дней на одно устройство. Без автосписаний.")
            }
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                M24SectionLabel("Три понятных шага")
                // Each pair is a step title and its hint. The badge number is index + 1, so the
                // steps show as 1 to 3.
                listOf("Подтвердите почту" to "Пришлём код. Пароль не нужен.", "Добавьте этот телефон" to "Доступ сохранится в приложении.", "Включите VPN" to "Разрешите подключение в окне Android.").forEachIndexed { index, (title, text) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        Surface(color = KanatSoft, shape = RoundedCornerShape(10.dp)) { Text((index + 1).toString(), Modifier.padding(horizontal = 11.dp, vertical = 6.dp), color = M24Blue, fontWeight = FontWeight.SemiBold) }
                        Column(Modifier.weight(1f)) {
                            Text(title, fontWeight = FontWeight.SemiBold)
                            M24Notice(text)
                        }
                    }
                }
            }
        } else {
            M24Card {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        if (phase == TunnelPhase.CONNECTED) "СВЯЗЬ ПРОВЕРЕНА" else "ВАШЕ ПОДКЛЮЧЕНИЕ",
                        color = M24Muted,
                        fontSize = 11.sp,
                        letterSpacing = 1.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The arguments are pending, connected, size and failed, all taken from the
                    // flags derived above.
                    KanatWingHero(
                        pending,
                        phase == TunnelPhase.CONNECTED,
                        Modifier.size(156.dp),
                        phase == TunnelPhase.FAILED,
                    )
                    // The polite live region makes accessibility services announce the title each
                    // time the phase changes it.
                    Text(
                        title,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        fontSize = 25.sp,
                        lineHeight = 31.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        subtitle,
                        color = M24Muted,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The icon switches to the account glyph in recovery mode, and it is muted
                    // whenever the button is disabled, so it matches the button state.
                    M24ActionButton(onConnect, Modifier.fillMaxWidth(), actionEnabled) {
                        M24Icon(
                            if (model.recoveryMode) M24Glyph.ACCOUNT else M24Glyph.POWER,
                            if (actionEnabled) MaterialTheme.colorScheme.onPrimary else M24Muted,
                            Modifier.size(21.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(buttonTitle)
                    }
                    // The extra button appears only when a failed tunnel is still blocking
                    // traffic. It calls onDisconnect, and with always-on its label names the
                    // Android protection settings instead.
                    if (tunnel.blocking && phase == TunnelPhase.FAILED) {
                        M24SecondaryButton(onDisconnect, Modifier.fillMaxWidth()) {
                            Text(
                                if (tunnel.alwaysOn) "Настройки защиты Android" else "Отключить защиту",
                            )
                        }
                    }
                }
            }
            // Shown only to users with access. The subscription line shows the formatted expiry
            // once the effect has loaded it, and otherwise a fallback text.
            if (model.hasAccess) {
                M24Group {
                    M24ListRow(
                        "Ваше подключение",
                        "KANAT · Android · настроено автоматически",
                        M24Glyph.GLOBE,
                        M24Blue,
                        { showAccountDialog = true },
                    )
                    M24GroupDivider()
                    M24ListRow(
                        "Подписка",
                        expiry?.let { accessLabel(null, it) } ?: "Срок доступа и оплата в кабинете",
                        M24Glyph.PAYMENT,
                        M24Blue,
                        onAccount,
                    )
                }
            }
        }

        // Shown in both layouts. retryProblem also receives whether a connection attempt is
        // running.
        issue?.let {
            KanatNotice(
                retryProblem(it, connecting),
                KanatNoticeTone.ERROR,
                "Поможем восстановить связь",
            )
            // The account button appears only for the access-related codes, the same ones
            // connectionProblem maps to the check-account message. The test reads tunnel.code even
            // when the text came from the model's problem.
            if (tunnel.code in setOf("PROFILE", "ACCESS_EXPIRED", "ACCESS_CHANGED")) {
                M24SecondaryButton(onAccount, Modifier.fillMaxWidth()) { Text("Открыть кабинет") }
            }
            M24SecondaryButton(onHelp, Modifier.fillMaxWidth()) { Text("Получить помощь") }
        }

        // The invite card is shown only when the caller sets tileInvite. Adding and dismissing are
        // both left to the callbacks.
        if (tileInvite) M24Card {
            M24SectionLabel("VPN рядом с Wi‑Fi")
            M24Notice("Добавьте кнопку KANAT в шторку Android и подключайтесь, не открывая приложение.")
            M24ActionButton(onAddTile, Modifier.fillMaxWidth()) { Text("Добавить в шторку быстрых настроек") }
            TextButton(onDismissTile, Modifier.fillMaxWidth()) { Text("Позже") }
        }
        // Rendered on every composition, whether or not the invite card is shown.
        KanatNotice(tileNotice)

        M24Group {
            M24ListRow(
                "Нужна помощь?",
                "Понятные шаги и связь с человеком",
                M24Glyph.CHAT,
                M24Blue,
                onSupport,
            )
        }

        // Adds bottom space after the last group inside the scrolling column.
        Spacer(Modifier.height(8.dp))
    }

    // Drawn outside the Column, so the dialog is not part of the scrolling content. It opens from
    // the connection row, and both dismissing and confirming reset the saved flag.
    if (showAccountDialog) {
        AlertDialog(
            onDismissRequest = { showAccountDialog = false },
            confirmButton = {
                M24ActionButton({ showAccountDialog = false }) { Text("Понятно") }
            },
            icon = { M24Icon(M24Glyph.GLOBE, M24Blue) },
            title = { Text("Ваше подключение") },
            text = { Text("KANAT · Android · настроено автоматически") },
        )
    }
}

/**
 * Maps a tunnel error code to a headline. Several codes share a message, for example "VPN_START"
 * gives the same text as "VPN_PERMISSION". A null or unknown code falls through to the generic
 * server-or-network message.
 */
fun connectionProblem(code: String?): String = when (code) {
    "NETWORK_PAUSED" -> "Ждём возвращения интернета"
    "NETWORK_UNAVAILABLE" -> "Нет доступной сети"
    "VPN_PERMISSION", "VPN_START" -> "Проблема запуска VPN на телефоне"
    "ACCESS_CHANGED", "PROFILE", "ACCESS_EXPIRED" -> "Проверьте доступ в аккаунте KANAT"
    "RETRY_EXHAUSTED" -> "Автоматические попытки остановлены"
    else -> "Проблема связи: сеть или сервер KANAT. Причина пока не подтверждена."
}
