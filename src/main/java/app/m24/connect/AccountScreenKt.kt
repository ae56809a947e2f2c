package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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

private val checkIcon: @Composable () -> Unit = { M24Icon(M24Glyph.CHECK, m24Green, Modifier.size(19.dp)) }

private val logOutOfAccount: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

private val connectPhoneQuestion: @Composable () -> Unit = { Text("Подключить этот телефон?") }

private val connect: @Composable RowScope.() -> Unit = { Text("Подключить") }

private val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }

private val logOutQuestion: @Composable () -> Unit = { Text("Выйти из аккаунта?") }

private val savedAccessNote: @Composable () -> Unit = { Text("Сохранённый доступ на этом телефоне будет удалён. Подписка останется в аккаунте. Для следующего входа понадобится доступ к привязанной почте.") }

private val logOut: @Composable RowScope.() -> Unit = { Text("Выйти") }

private val stay: @Composable RowScope.() -> Unit = { Text("Остаться") }

private val disconnectDeviceQuestion: @Composable () -> Unit = { Text("Отключить устройство?") }

private val disconnect: @Composable RowScope.() -> Unit = { Text("Отключить") }

/**
 * Same text as cancel, kept separate so either can change on its own.
 */
private val cancelAction: @Composable RowScope.() -> Unit = { Text("Отмена") }
