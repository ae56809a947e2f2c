/*
 * Draws the account tab from the account model's state. With no loaded snapshot it runs the
 * email-code sign-in in two steps, address and then code; once a snapshot exists it shows access,
 * the device list and the account actions. Most buttons call the account model directly.
 * Attaching, signing out and removing a device first set a local flag that opens ConfirmDialog,
 * whose confirm button clears the flag and then runs the action. An effect keyed on the current
 * challenge clears the typed code and marks it expired when its time ends.
 */
package app.m24.connect

import android.os.SystemClock
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Kept as top-level values so each lambda is created once and the same instance is passed on every
 * recomposition. The RowScope receiver lets these fill Material3 button content slots; the plain
 * () -> Unit ones fit title, text, label or placeholder slots.
 */
private val myPayments: @Composable RowScope.() -> Unit = { Text("Мои оплаты") }

private val signIn: @Composable () -> Unit = { Text("Войти") }

private val createAccount: @Composable () -> Unit = { Text("Создать аккаунт") }

private val yourEmail: @Composable () -> Unit = { Text("Ваша почта") }

private val emailHint: @Composable () -> Unit = { Text("name@gmail.com") }

private val codeFromEmail: @Composable () -> Unit = { Text("Код из письма") }

private val codeExpired: @Composable () -> Unit = { Text("Срок кода истёк. Запросите новый.") }

private val changeEmail: @Composable RowScope.() -> Unit = { Text("Изменить почту") }

private val connectThisPhone: @Composable RowScope.() -> Unit = { Text("Подключить этот телефон") }

private val helpConnectPhone: @Composable RowScope.() -> Unit = { Text("Помочь подключить телефон") }

private val refreshDataButton: @Composable RowScope.() -> Unit = { Text("Обновить данные") }

private val signInOtherEmail: @Composable RowScope.() -> Unit = { Text("Войти с другой почтой") }

private val checkTransfer: @Composable RowScope.() -> Unit = { Text("Проверить перенос") }

/**
 * Same text as refreshDataButton but a separate value, so editing one label leaves the other
 * unchanged.
 */
private val refreshDataAction: @Composable RowScope.() -> Unit = { Text("Обновить данные") }

private val retryAccountLoad: @Composable RowScope.() -> Unit = { Text("Повторить загрузку аккаунта") }

/**
 * A plain () -> Unit rather than a RowScope one, because it fills the trailing slot of a list row.
 */
private val checkIcon: @Composable () -> Unit = { M24Icon(M24Glyph.CHECK, M24Green, Modifier.size(19.dp)) }

private val logOutOfAccount: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

private val connectPhoneQuestion: @Composable () -> Unit = { Text("Подключить этот телефон?") }

private val connect: @Composable RowScope.() -> Unit = { Text("Подключить") }

private val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }

private val logOutQuestion: @Composable () -> Unit = { Text("Выйти из аккаунта?") }

/**
 * Body text for the sign-out dialog, shown under logOutQuestion.
 */
private val savedAccessNote: @Composable () -> Unit = { Text("Сохранённый доступ на этом телефоне будет удалён. Подписка останется в аккаунте. Для следующего входа понадобится доступ к привязанной почте.") }

private val logOut: @Composable RowScope.() -> Unit = { Text("Выйти") }

private val stay: @Composable RowScope.() -> Unit = { Text("Остаться") }

private val disconnectDeviceQuestion: @Composable () -> Unit = { Text("Отключить устройство?") }

private val disconnect: @Composable RowScope.() -> Unit = { Text("Отключить") }

/**
 * Same text as cancel, kept separate so either can change on its own.
 */
private val cancelAction: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * The Подписка tab: sign-in by emailed code while no account is loaded, then the account with its
 * subscription, devices and actions. Confirmations go through dialogs before the model acts.
 */
@Composable
fun AccountScreen(
    account: AccountModel,
    model: ActivationModel,
    status: TunnelStatus,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onHelp: () -> Unit,
    onUpdates: () -> Unit,
    onAbout: () -> Unit,
    onPayment: () -> Unit,
    onSupport: () -> Unit,
    onDisconnect: () -> Unit,
    startAtSignup: Boolean = false,
) {
    // The screen must be hosted in MainActivity, because the cast throws for any other context;
    // WebsitePairingButton needs that activity.
    val activity = LocalContext.current as MainActivity
    val snapshot = account.snapshot
    val challenge = account.challenge
    // rememberSaveable keeps typed digits across activity recreation; the challenge effect below
    // empties it whenever a new challenge appears.
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on challenge, so each new challenge starts with the expiry hint hidden again.
    var codeExpiredShown by remember(challenge) { mutableStateOf(false) }
    var confirmAttach by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // Non-null while the removal dialog is open; it holds the device the user tapped.
    var removing by remember { mutableStateOf<AccountDevice?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { account.resume(true) }
    // The code field shows the expiry once the challenge's time has run out.
    LaunchedEffect(challenge) {
        // A new challenge cancels the previous run of this effect, so an old timer never marks a
        // newer code expired; with no challenge there is nothing to time.
        if (challenge == null) return@LaunchedEffect
        code = ""
        // account.expiresAt is measured against elapsedRealtime in milliseconds. With 300000 ms
        // left the wait is five minutes, and a deadline already passed gives zero, so the hint
        // shows at once.
        delay((account.expiresAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        codeExpiredShown = true
    }

    // Only the title differs between sign-up and sign-in; the flow under it is the same.
    M24Screen(if (startAtSignup) "Новый аккаунт" else "Аккаунт", onBack) {
        AccountNetworkNotice(status, onDisconnect)
        KanatNotice(account.notice)
        // The first matching case wins. A pending challenge shows step 2 even before anything
        // loads, and a loaded account with this phone attached shows no steps at all.
        when {
            challenge != null -> KanatSetupSteps(2)
            snapshot == null -> KanatSetupSteps(1)
            account.localDeviceId == null -> KanatSetupSteps(3)
        }
        if (snapshot == null) {
            // Either signedIn or a cached id is enough to show the id and a reload button above
            // the sign-in card.
            if (account.signedIn || account.cachedId != null) {
                // An account this phone knows whose data is not loaded yet, or whose load failed.
                AccountIdLabel(account.publicId)
                M24SecondaryButton(account::load, Modifier.fillMaxWidth(), enabled = !account.busy) {
                    // A non-blank notice means the last action reported something, so the button
                    // offers a retry instead of a plain refresh.
                    if (account.notice.isNotBlank()) retryAccountLoad() else refreshDataAction()
                }
            }
            // Without a challenge the card asks for the address; once send produces a challenge,
            // the code card replaces it.
            if (challenge == null) {
                M24Card {
                    if (startAtSignup) createAccount() else signIn()
                    OutlinedTextField(
                        account.email,
                        { account.email = it },
                        Modifier.fillMaxWidth(),
                        label = yourEmail,
                        placeholder = emailHint,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    // The purpose passed to send follows startAtSignup. The button stays off while
                    // busy or while the address is blank, and an address of spaces only also
                    // counts as blank.
                    M24ActionButton(
                        { account.send(account.email, if (startAtSignup) "signup" else "login") },
                        Modifier.fillMaxWidth(),
                        enabled = !account.busy && account.email.isNotBlank(),
                    ) { Text(if (account.busy) "Отправляем…" else "Получить код") }
                }
                // Offered only at the address step, next to the email sign-in.
                WebsitePairingButton(activity, model)
            } else {
                M24Card {
                    // trim only shapes the shown address; account.email itself keeps whatever was
                    // typed.
                    M24Notice("Код отправлен на ${account.email.trim()}.")
                    OutlinedTextField(
                        code,
                        { code = it.filter(Char::isDigit).take(6) },
                        Modifier.fillMaxWidth(),
                        label = codeFromEmail,
                        supportingText = if (codeExpiredShown) codeExpired else null,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // Exactly six digits are required, which matches the cap in the field's
                    // filter.
                    M24ActionButton(
                        { account.verify(code) },
                        Modifier.fillMaxWidth(),
                        enabled = !account.busy && code.length == 6,
                    ) { Text(if (account.busy) "Проверяем…" else "Подтвердить") }
                    // Returns to the address step through the model; it is disabled while a
                    // request is running.
                    M24SecondaryButton(account::editEmail, Modifier.fillMaxWidth(), enabled = !account.busy, content = changeEmail)
                }
            }
        } else {
            AccountIdLabel(account.publicId)
            M24Card {
                // A free tester sees a fixed text instead of the line built by accessLabel.
                Text(if (snapshot.freeTester) "Бесплатный доступ тестера" else accessLabel(snapshot.active, snapshot.expiresAt))
                // devicesUnlimited overrides the numeric limit in this text.
                M24Notice(if (snapshot.devicesUnlimited) "Устройства без ограничения по количеству." else "Устройств в подписке: ${snapshot.limit}.")
                M24ActionButton(onPayment, Modifier.fillMaxWidth(), content = myPayments)
            }
            if (snapshot.devices.isNotEmpty()) {
                M24SectionLabel("Устройства")
                M24Group {
                    // A divider goes before every row except the first, so n devices get n−1
                    // dividers.
                    snapshot.devices.forEachIndexed { index, device ->
                        if (index > 0) M24GroupDivider()
                        // When localDeviceId is null no row is local, so no row shows the
                        // checkmark and none is tappable.
                        val local = device.id == account.localDeviceId
                        M24ListRow(
                            title = device.name,
                            description = if (local) "Этот телефон" else "Нажмите, чтобы отключить",
                            icon = M24Glyph.PHONE,
                            // Another device can be removed only from a phone that holds access.
                            onClick = if (!local && account.localDeviceId != null) { { removing = device } } else null,
                            trailing = if (local) checkIcon else null,
                        )
                    }
                }
            }
            // singleOrNull gives null for an empty list and for two or more devices, so the id
            // passed is either the sole device's id or an empty string. The button shows only
            // while this phone holds no device id.
            if (account.localDeviceId == null && validDeviceEnrollment(snapshot, snapshot.devices.singleOrNull()?.id.orEmpty())) {
                M24ActionButton({ confirmAttach = true }, Modifier.fillMaxWidth(), enabled = !account.busy, content = connectThisPhone)
            }
            // The transfer check hands model::finishRecoveryAttempt to the account model, the same
            // callback that attach and sign-out receive.
            if (model.pairingMode) {
                M24SecondaryButton({ account.resumeTransfer(model::finishRecoveryAttempt) }, Modifier.fillMaxWidth(), enabled = !account.busy, content = checkTransfer)
            }
            // Shown only when canAddAccountDevice allows it for this snapshot; it only opens
            // support.
            if (canAddAccountDevice(snapshot)) {
                M24SecondaryButton(onSupport, Modifier.fillMaxWidth(), content = helpConnectPhone)
            }
            // Calls the same load as the reload button in the branch without a snapshot.
            M24SecondaryButton(account::load, Modifier.fillMaxWidth(), enabled = !account.busy, content = refreshDataButton)
            // Unlike sign-out below, closing the session has no confirmation dialog.
            M24SecondaryButton(account::closeSession, Modifier.fillMaxWidth(), enabled = !account.busy, content = signInOtherEmail)
            M24SecondaryButton({ confirmSignOut = true }, Modifier.fillMaxWidth(), enabled = !account.busy, content = logOutOfAccount)
        }
        // The navigation group shows in every state, whether or not an account is loaded.
        M24Group {
            M24NavigationRow("Настройки", "Подключение и оформление", onSettings)
            M24GroupDivider()
            M24NavigationRow("Обновления", "Версия приложения", onUpdates)
            M24GroupDivider()
            M24NavigationRow("Помощь", "Ответы и поддержка", onHelp)
            M24GroupDivider()
            M24NavigationRow("О приложении", "Условия и компоненты", onAbout)
        }
    }

    // The dialogs sit outside M24Screen and show over it while their flag is set; the dismiss
    // lambda only clears the flag.
    if (confirmAttach) ConfirmDialog(connectPhoneQuestion, null, connect, cancel, { confirmAttach = false }) {
        account.attach(model::finishRecoveryAttempt)
    }
    if (confirmSignOut) ConfirmDialog(logOutQuestion, savedAccessNote, logOut, stay, { confirmSignOut = false }) {
        account.signOut(model::finishRecoveryAttempt)
    }
    // The dialog text names the device captured here, and confirm removes that same device even
    // though removing is cleared first.
    removing?.let { device ->
        ConfirmDialog(
            disconnectDeviceQuestion,
            { Text("${device.name} больше не сможет подключаться к KANAT.") },
            disconnect,
            cancelAction,
            { removing = null },
        ) { account.removeOther(device) }
    }
}

/** A confirmation: it closes on either button, and the action runs only from the confirm one. */
@Composable
private fun ConfirmDialog(
    title: @Composable () -> Unit,
    text: (@Composable () -> Unit)?,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
        TextButton({
            // The flag is cleared before the action runs, so the dialog is gone by the time the
            // action starts; the action still uses the values its lambda captured.
            onDismiss()
            onConfirm()
        }, content = confirm)
    },
    dismissButton = { TextButton(onDismiss, content = dismiss) },
    title = title,
    text = text,
)
