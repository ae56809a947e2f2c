/*
 * Builds the Compose screens for connection settings, help, support, the about page and update
 * checks. Each screen keeps its own remembered UI state and shows short result texts through
 * M24Notice. Settings switches are seeded from ConnectionSettings and write back to it on every
 * toggle. Outside apps and system pages open through openM24Link or openVpnSettings, which return
 * false instead of throwing, so the caller can show a fallback hint. The update check runs
 * checkForUpdates in the screen's coroutine scope and sends its outcome back into state through
 * callbacks.
 */
package app.m24.connect

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the connection settings. It locks the two switches while the tunnel is changing, and
 * hands tile requests to onAddTile along with a callback that shows the result text.
 */
@Composable
fun SettingsScreen(tunnel: TunnelStatus, onBack: () -> Unit, onAddTile: ((String) -> Unit) -> Unit) {
  val context = LocalContext.current
  // Remembered so one ConnectionSettings instance serves every recomposition of this screen.
  val settings = remember { ConnectionSettings(context) }
  // Seeded once from stored values. The switches below then update this local copy and the store
  // together, so the UI and the stored setting stay in step.
  var compatibility by remember { mutableStateOf(settings.compatibility) }
  var autoReconnect by remember { mutableStateOf(settings.autoReconnect) }
  // Empty until onAddTile reports a result through the lambda it is given.
  var tileMessage by remember { mutableStateOf("") }
  // Only OFF or FAILED with no blocking counts as stable. For example, FAILED with blocking true
  // gives tunnelStable false and settingsLocked true, so both switches are disabled.
  val tunnelStable = tunnel.phase in listOf(TunnelPhase.OFF, TunnelPhase.FAILED) && !tunnel.blocking
  val settingsLocked = !tunnelStable
  M24Screen("Настройки подключения", onBack) {
    M24SectionLabel("Быстрое подключение")
    // Adding the quick settings tile programmatically requires Android 13 (API 33)
    M24Group { M24ListRow("KANAT в шторке", "VPN рядом с Wi‑Fi и Bluetooth", M24Glyph.TILE, M24Blue, onClick = if (Build.VERSION.SDK_INT >= 33) { { onAddTile { tileMessage = it } } } else null) }
    M24Notice("Первое подключение — с главного экрана. В шторку KANAT можно добавить и вручную: откройте редактирование кнопок Android.")
    M24Notice(tileMessage)
    M24SectionLabel("Соединение")
    M24Group {
      M24ListRow("Восстановление связи", "При смене Wi‑Fi и мобильной сети", M24Glyph.GLOBE, enabled = !settingsLocked) {
        // Setting the local state triggers recomposition, and the store is written at the same
        // moment. No separate save step exists.
        Switch(autoReconnect, { autoReconnect = it; settings.autoReconnect = it }, Modifier.semantics { contentDescription = "Восстановление связи" }, enabled = !settingsLocked)
      }
      M24GroupDivider()
      M24ListRow("Совместимость", "Если обычное подключение не работает", M24Glyph.SETTINGS, enabled = !settingsLocked) {
        Switch(compatibility, { compatibility = it; settings.compatibility = it }, Modifier.semantics { contentDescription = "Режим совместимости" }, enabled = !settingsLocked)
      }
    }
    // The same notice slot shows either the unlock instruction or the side effects, depending on
    // the lock computed above.
    M24Notice(if (settingsLocked) "Для изменения этих настроек сначала отключите VPN." else "После ручного отключения VPN не включится сам. Режим совместимости может замедлять открытие сайтов и приложений.")
    M24SectionLabel("Настройки Android")
    // Builds a "package:" URI from this app's package name with the application-details action, so
    // the system page for this app opens. The Boolean result is ignored here.
    M24Group { M24ListRow("Работа в фоне", "Если VPN отключается с погашенным экраном", M24Glyph.BATTERY, onClick = { openM24Link(context, "package:" + context.packageName, "android.settings.APPLICATION_DETAILS_SETTINGS") }) }
    M24Notice("В настройках батареи разреши KANAT работать в фоне. Названия пунктов зависят от телефона.")
    KanatAppearancePicker()
    SystemVpnProtectionCard()
  }
}

/**
 * Shows the help topic for the current tunnel state, lets the user expand one other topic at a
 * time, and lets them preview and copy the diagnostics text.
 */
@Composable
fun HelpScreen(tunnel: TunnelStatus, onBack: () -> Unit, onSupport: () -> Unit, onSettings: () -> Unit, onUpdates: () -> Unit, onAccount: () -> Unit) {
  val context = LocalContext.current
  var copyMessage by remember { mutableStateOf("") }
  var showDetails by remember { mutableStateOf(false) }
  var selectedTopicId by remember { mutableStateOf<String?>(null) }
  // The topic is picked from the tunnel status on each recomposition, so the top card follows
  // state changes.
  val topic = OfflineHelp.current(tunnel)
  // Rebuilt on every recomposition, and it reads compatibility from a new ConnectionSettings each
  // time. Both the preview and the copied text therefore match the current state.
  val diagnostics = SafeDiagnostics.report(
    BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, Build.VERSION.RELEASE, Build.MANUFACTURER,
    Build.MODEL, tunnel, ConnectionSettings(context).compatibility
  )
  M24Screen("Помощь", onBack) {
    M24Notice("Инструкции и сведения об ошибке доступны без интернета. Для аккаунта, загрузки обновления и отправки сообщения понадобится сеть.")
    M24Card {
      Text("По текущему состоянию", color = M24Muted, fontSize = 14.sp)
      HelpTopicContent(topic)
      // The button routes to the callback that matches the topic's destination.
      M24SecondaryButton({ helpDestination(onAccount, onSettings, onUpdates, topic) }) { Text(topic.action) }
    }
    M24SectionLabel("Другие ситуации")
    M24Group {
      // The current topic is filtered out so it is not listed twice. Indexes count the filtered
      // list, so dividers only go between rows that are shown.
      OfflineHelp.topics.filter { it.id != topic.id }.forEachIndexed { index, item ->
        if (index > 0) M24GroupDivider()
        M24ListRow(
          item.title,
          if (selectedTopicId == item.id) "Свернуть инструкцию" else "Показать, что делать",
          M24Glyph.HELP,
          onClick = { selectedTopicId = if (selectedTopicId == item.id) null else item.id }
        )
        if (selectedTopicId == item.id) {
          Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Steps are numbered from 1 for display, while forEachIndexed counts from 0.
            item.steps.forEachIndexed { step, text -> M24Notice("${step + 1}. $text") }
            M24SecondaryButton({ helpDestination(onAccount, onSettings, onUpdates, item) }, Modifier.fillMaxWidth()) { Text(item.action) }
          }
        }
      }
    }
    M24Card {
      Text("Сведения для поддержки", fontSize = 19.sp)
      M24Notice("Только версия KANAT, Android, модель телефона, состояние и длительность этапов. Без почты, ID, ключей, адресов серверов и истории сайтов. Ничего не отправляется автоматически.")
      M24SecondaryButton({ showDetails = !showDetails }) { Text(if (showDetails) "Скрыть сведения" else "Посмотреть перед копированием") }
      if (showDetails) M24Notice(diagnostics)
      // Any Exception thrown while copying turns into the failure text instead of crashing.
      // Otherwise the success text is stored.
      M24SecondaryButton({ copyMessage = try {
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("KANAT: диагностика", diagnostics))
        "Сведения скопированы. Отправьте их в поддержку, когда будет интернет."
      } catch (_: Exception) { "Не удалось скопировать сведения." } }, Modifier.fillMaxWidth()) { Text("Копировать сведения") }
    }
    M24Notice(copyMessage)
    M24ActionButton(onSupport, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Написать в поддержку") }
  }
}

/**
 * Used as an expression body, so the when must cover every destination value for the code to
 * compile.
 */
private fun helpDestination(onAccount: () -> Unit, onSettings: () -> Unit, onUpdates: () -> Unit, topic: HelpTopic) =
  when (topic.destination) {
    HelpDestination.ACCOUNT -> onAccount()
    HelpDestination.SETTINGS -> onSettings()
    HelpDestination.UPDATES -> onUpdates()
  }

@Composable
private fun HelpTopicContent(topic: HelpTopic) {
  Text(topic.title, fontSize = 19.sp)
  topic.steps.forEachIndexed { index, step -> M24Notice("${index + 1}. $step") }
}

/**
 * Collects the tunnel status from TunnelState.status itself rather than taking it as a parameter.
 * It can therefore be placed on any screen, as SettingsScreen does.
 */
@Composable
fun SystemVpnProtectionCard() {
  val context = LocalContext.current
  var message by remember { mutableStateOf("") }
  val tunnel by TunnelState.status.collectAsState()
  M24Card {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      M24IconTile(M24Glyph.SHIELD, M24Green)
      Text("Защита при обрыве", fontSize = 19.sp)
    }
    // The always-on and lockdown readout is shown only on API 29 and later, and only while the
    // tunnel is blocking.
    if (Build.VERSION.SDK_INT >= 29 && tunnel.blocking) {
      M24Notice(
        "Постоянный VPN: ${if (tunnel.alwaysOn) "включён" else "выключен"}. Блокировка Android: ${if (tunnel.lockdown) "включена" else "выключена"}."
      )
    }
    M24Notice("Во время восстановления KANAT удерживает VPN-интерфейс и блокирует прямой трафик. Если попытки закончились, защита остаётся включённой до вашего решения.")
    M24Notice("Для защиты при перезагрузке или остановке приложения Android включите оба переключателя: VPN → KANAT → «Постоянный VPN» и «Блокировать соединения без VPN». Один постоянный VPN не гарантирует блокировку.")
    // If the VPN settings page cannot be opened, a manual navigation hint fills the message below.
    M24SecondaryButton({ if (!openVpnSettings(context)) message = "Откройте настройки телефона → Сеть или Подключения → VPN. Названия пунктов могут отличаться." }) { Text("Открыть настройки VPN") }
    M24Notice("KANAT не включает их автоматически. При недоступном VPN, закончившемся доступе или до разблокировки телефона интернет будет недоступен. Для входа, оплаты или Wi-Fi со страницей входа может понадобиться временно выключить обе настройки и явно отключить KANAT. После этого интернет пойдёт напрямую; по окончании включите защиту снова.")
    M24Notice(message)
  }
}

/**
 * runCatching turns any exception from startActivity into a false result, so callers can fall back
 * to a text hint.
 */
fun openVpnSettings(context: Context) =
  runCatching { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }.isSuccess

/**
 * Warns that traffic is blocked and offers onDisconnect. It shows nothing unless the tunnel is
 * blocking in a phase other than CONNECTED or STOPPING. For example, blocking true with phase
 * FAILED shows the card.
 */
@Composable
fun AccountNetworkNotice(tunnel: TunnelStatus, onDisconnect: () -> Unit) {
  if (!tunnel.blocking || tunnel.phase in listOf(TunnelPhase.CONNECTED, TunnelPhase.STOPPING)) return
  M24Card {
    KanatNotice(
      "Защита не пропускает трафик без VPN. Если восстановление не завершается, вы можете явно отключить VPN для входа или оплаты, затем включить его снова.",
      KanatNoticeTone.WARNING,
      "Для входа и оплаты нужен интернет"
    )
    M24SecondaryButton(onDisconnect, Modifier.fillMaxWidth()) {
      // Only the label depends on alwaysOn. Both cases call the same onDisconnect.
      Text(if (tunnel.alwaysOn) "Настройки защиты Android" else "Отключить VPN для входа")
    }
    M24Notice("Прямой доступ возможен, если в Android выключена блокировка без VPN. Постоянный VPN и блокировку меняют в настройках Android.")
  }
}

/**
 * Defaults to a VIEW intent. Callers pass another action, such as SENDTO for mail or the
 * app-details action. Returns false instead of throwing when no activity starts.
 */
fun openM24Link(context: Context, url: String, action: String = Intent.ACTION_VIEW) =
  runCatching { context.startActivity(Intent(action, Uri.parse(url))) }.isSuccess

/**
 * Lists contact channels. Each row tries an intent and, on failure, writes a fallback hint into
 * one shared message, so the latest failure or copy result is the one shown.
 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
  val context = LocalContext.current
  var message by remember { mutableStateOf("") }
  M24Screen("Поддержка", onBack) {
    M24Notice("Выберите, где удобно написать. Мы поможем с подключением, доступом и оплатой.")
    M24Group {
      M24ListRow("Написать на почту", "support@mail.example", M24Glyph.MAIL, M24Blue, {
        if (!openM24Link(context, "mailto:support@mail.example", Intent.ACTION_SENDTO)) message = "Откройте почту и напишите на support@mail.example."
      })
      M24GroupDivider()
      M24ListRow("Telegram", "@example_support", M24Glyph.CHAT, onClick = { if (!openM24Link(context, "https://t.me/example_support")) message = "Откройте Telegram и найдите @example_support." })
      M24GroupDivider()
      M24ListRow("MAX", "+7 900 000-00-00", M24Glyph.CHAT, onClick = { if (!openM24Link(context, "https://max.ru/u/example")) message = "Не удалось открыть MAX. Номер указан выше." })
    }
    M24Card {
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { M24IconTile(M24Glyph.INFO); Text("Чтобы помочь быстрее", fontSize = 18.sp) }
      M24Notice("Напишите, что произошло, и отправьте ID из личного кабинета. При ошибке подключения добавьте модель телефона, версию KANAT и тип сети.")
      M24Notice("Пароли, коды из писем и VPN-ключи отправлять не нужно.")
      // Catches Throwable, which is broader than the Exception caught by the diagnostics copy in
      // HelpScreen. Any failure while copying becomes the failure text.
      M24SecondaryButton({ message = try { context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("KANAT: MAX", "+79000000000")); "Номер для MAX скопирован." } catch (_: Throwable) { "Не удалось скопировать номер." } }, Modifier.fillMaxWidth()) { Text("Скопировать номер для MAX") }
    }
    M24Notice(message)
    M24Notice("Открытие чата ничего не отправляет автоматически.")
  }
}

/**
 * Static information cards. The links it opens ignore openM24Link's result, so a failed open shows
 * nothing.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, onSupport: () -> Unit) {
  val context = LocalContext.current
  M24Screen("О приложении", onBack) {
    M24Card { Text("Бесплатный VPN на базе renreNo. Собирайте собственную сборку, загрузите конфигурацию и подключайтесь в пару нажатий.") }
    M24Card {
      Text("Конфиденциальность", fontSize = 19.sp)
      M24Notice("Доступ хранится на телефоне в зашифрованном виде. Диагностика не содержит посещённых сайтов, VPN-ключей и кодов из писем. Для аккаунта сервер хранит необходимые сведения о доступе и подтверждении почты.")
      M24SecondaryButton({ openM24Link(context, "https://app.example/privacy") }) { Text("Условия использования") }
    }
    M24Card {
      Text("Удаление аккаунта", fontSize = 19.sp)
      M24Notice("Для удаления аккаунта и связанных данных обратитесь в поддержку. Выход из приложения сохраняет подписку и не удаляет аккаунт.")
      M24SecondaryButton({ onSupport() }) { Text("Написать в поддержку") }
    }
    M24Card { Text("Открытые компоненты", fontSize = 19.sp); M24Notice("renreNo — MIT\nXray-core — MPL-2.0\nManrope — SIL Open Font License"); M24SecondaryButton({ openM24Link(context, "https://app.example/android") }) { Text("Проверить источники") } }
  }
}

/**
 * Checks for a newer release on demand. It offers a download only when the returned version code
 * is higher than the installed one.
 */
@Composable
fun UpdatesScreen(onBack: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // checking disables the button, so only one check runs at a time. checkForUpdates clears it in
  // its finally block.
  var checking by remember { mutableStateOf(false) }
  var latest by remember { mutableStateOf<AndroidRelease?>(null) }
  var error by remember { mutableStateOf("") }
  M24Screen("Обновления", onBack) {
    M24Card { Text("Текущая версия: ${BuildConfig.VERSION_NAME}") }
    M24ActionButton({
      // Clears the previous error and result before launching, so stale output does not stay on
      // screen during a new check.
      checking = true
      error = ""
      latest = null
      // The scope comes from rememberCoroutineScope, so leaving the screen cancels a check still
      // in progress.
      scope.launch { checkForUpdates(onResult = { latest = it }, onStatus = { error = it }, onDone = { checking = false }) }
    }, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !checking) { Text(if (checking) "Проверяем…" else "Проверить обновления") }
    M24Notice(error)
    // The download button appears only for a release newer than the installed build, whose code
    // is also the one passed to diagnostics.
    latest?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }?.let { update ->
      M24SecondaryButton({ openM24Link(context, update.url) }, Modifier.fillMaxWidth()) { Text("Скачать ${update.version}") }
    }
    M24Card {
      Text("С сохранением доступа", fontSize = 19.sp)
      M24Notice("Скачайте файл, отключите VPN и установите обновление поверх KANAT. Не удаляйте приложение и не очищайте данные. Установка начнётся только после вашего подтверждения в Android.")
      M24SecondaryButton({ openM24Link(context, "https://app.example/android") }) { Text("Открыть страницу загрузки") }
    }
  }
}

/** Asks the release server off the main thread; a failed or rejected answer becomes a status text. */
suspend fun checkForUpdates(onResult: (AndroidRelease) -> Unit, onStatus: (String) -> Unit, onDone: () -> Unit) {
  try {
    // runCatching inside withContext returns the network failure as a Result instead of throwing
    // it. Only the IO work leaves the caller's dispatcher, and the callbacks run back on it.
    val release = withContext(Dispatchers.IO) { runCatching { ReleaseApi.latest() } }
    release.onSuccess(onResult).onFailure { onStatus("Не удалось проверить обновления. Проверьте интернет и попробуйте позже.") }
  } finally {
    // Runs after success, failure or cancellation, so the caller's checking flag is always reset.
    onDone()
  }
}
