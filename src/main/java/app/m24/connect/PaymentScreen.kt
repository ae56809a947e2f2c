/*
 * Renders the subscription and payment screen from an AccountModel, reading its snapshot, pending
 * payment, notices and busy flag on each recomposition. On entry it resumes the model, and while a
 * bill is pending it polls the account. The pay and check buttons go through model.checkout and
 * model.checkPayment. Both are disabled while model.busy is true, and the same flag changes their
 * labels and shows a progress bar. Up to five recent payments are listed, and tapping one copies
 * its id and marks that row in local state.
 */
package app.m24.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun PaymentScreen(model: AccountModel, onBack: () -> Unit, onSupport: () -> Unit, onDisconnect: () -> Unit = {}) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Holds the id of the last copied payment row, so only that row switches its description;
    // remember keeps it across recompositions but not after the screen leaves composition.
    var copiedPaymentId by remember { mutableStateOf<String?>(null) }
    val account = model.snapshot
    val pendingPayment = model.pendingPayment
    val tunnelStatus by TunnelState.status.collectAsState()

    // The Unit key makes resume(true) run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.resume(true) }
    // While a payment is pending, refresh the account every 5 seconds, up to 12 times.
    LaunchedEffect(pendingPayment?.id) {
        // With no pending payment the effect ends at once; a new pending id restarts the window,
        // giving about one minute of polling. A tick that finds the model busy is skipped rather
        // than starting an overlapping load, and it still counts toward the twelve.
        if (pendingPayment != null) repeat(12) {
            delay(5_000)
            if (!model.busy) model.load()
        }
    }

    M24Screen(
        title = "Подписка и оплата",
        onBack = onBack,
        subtitle = "Продление по вашему решению.",
    ) {
        AccountNetworkNotice(tunnelStatus, onDisconnect)
        KanatNotice(
            model.paymentNotice,
            tone = if (model.paymentNotice.startsWith("Оплата подтверждена")) KanatNoticeTone.SUCCESS else KanatNoticeTone.INFO,
        )
        KanatNotice(model.notice)
        M24Card {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                M24IconTile(M24Glyph.PAYMENT, M24Blue)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("30 дней доступа", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    M24Notice("KANAT · без автосписаний")
                }
            }
            // Amounts are in minor units and go through priceRubles; the large price appears only
            // when the snapshot carries monthlyAmountMinor.
            account?.monthlyAmountMinor?.let { priceMinor ->
                Text(priceRubles(priceMinor), fontSize = 42.sp, fontWeight = FontWeight.Bold)
            }
            M24Notice("Оплата продлевает этот аккаунт. Повторный вход на сайте не нужен.")
            if (account != null) {
                // The tester label takes precedence over the active and expiry state.
                Text(if (account.freeTester) "Бесплатный доступ тестера" else accessLabel(account.active, account.expiresAt), fontSize = 17.sp)
                M24Notice(if (account.devicesUnlimited) "Устройства без ограничения по количеству." else "Устройств в подписке: ${account.limit}.")
                if (account.active && !account.freeTester)
                    M24Notice("Неиспользованные дни сохранятся: добавим ещё 30 дней к сроку подписки.")
            }
            // The branches are checked in order: tester first, then billing with a known price,
            // then a fallback that tells loading (null account) apart from unavailable billing.
            // The billingEnabled == true check also guarantees a non-null account inside the
            // second branch.
            if (account?.freeTester == true) M24Notice("Оплата не требуется, пока у вас доступ тестера.")
            else if (account?.billingEnabled == true && account.monthlyAmountMinor != null) {
                if (pendingPayment != null) KanatNotice("Счёт на ${priceRubles(pendingPayment.amountMinor)} уже создан. Продолжите оплату в банке или проверьте результат. Новый счёт не создаём.", tone = KanatNoticeTone.WARNING, title = "Ожидаем подтверждение банка")
                // The button stays enabled while a bill is pending; only its label changes, and
                // checkout receives a callback that opens the payment with this context.
                M24ActionButton(
                    onClick = { model.checkout { openPayment(context, it) } },
                    enabled = !model.busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) {
                    // Label precedence is busy, then pending, then the price.
                    Text(if (model.busy) "Подождите…" else pendingPayment?.let { "Продолжить оплату" } ?: "Оплатить ${priceRubles(account.monthlyAmountMinor)}")
                }
                M24Notice("Откроется защищённое окно Platega. Выберите банк и подтвердите СБП. После оплаты вернитесь в KANAT.")
            } else {
                M24Notice(if (account == null) "Загружаем информацию об аккаунте…" else "Приём оплаты сейчас недоступен. Попробуйте обновить аккаунт позже.")
            }
            M24SecondaryButton(
                onClick = { model.checkPayment(pendingPayment?.id) },
                enabled = !model.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (model.busy) "Проверяем…" else "Проверить оплату") }
        }
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = M24Blue, trackColor = KanatSoft)
        if (account != null && account.payments.isNotEmpty()) {
            M24SectionLabel("Последние оплаты")
            M24Group {
                // Only the first five payments in the snapshot's order are shown, with a divider
                // before every row after the first.
                account.payments.take(5).forEachIndexed { index, item ->
                    if (index > 0) M24GroupDivider()
                    // createdAt is in seconds and is multiplied by 1000 for Date's milliseconds,
                    // so 90 becomes Date(90_000). A value of 0 or less leaves the date empty, and
                    // the description then begins with " · ".
                    val date = if (item.createdAt > 0) SimpleDateFormat("d MMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(item.createdAt * 1000)) else ""
                    M24ListRow(
                        title = "${priceRubles(item.amountMinor)} · ${paymentStatusText(item.status)}",
                        description = if (copiedPaymentId == item.id) "Номер заказа скопирован для поддержки" else "$date · Нажмите, чтобы скопировать номер заказа",
                        icon = if (item.status == "succeeded") M24Glyph.CHECK else M24Glyph.PAYMENT,
                        tint = if (item.status == "succeeded") M24Green else M24Amber,
                        onClick = { clipboard.setText(AnnotatedString(item.id)); copiedPaymentId = item.id },
                    )
                }
            }
        }
        AccountIdLabel(model.publicId)
        // The support row calls onSupport directly and does not depend on the busy flag.
        M24Group { M24ListRow("Помощь с оплатой", "Деньги списались, а подписка не обновилась?", M24Glyph.HELP, onClick = onSupport) }
        M24Notice("Подписка активируется после подтверждения банка. Переход обратно в приложение сам по себе не подтверждает платёж.")
    }
}
