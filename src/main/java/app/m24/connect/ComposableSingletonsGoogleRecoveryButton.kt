/*
 * Fixed Russian labels for a prompt about moving access to this phone, kept as top-level
 * composable lambdas so each call site reuses one instance.
 */
package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these labels go straight into Material 3 button content slots.
 */
@JvmField internal val transferAccessText: @Composable RowScope.() -> Unit = { Text("Перенести доступ") }
@JvmField internal val notYetText: @Composable RowScope.() -> Unit = { Text("Пока нет") }
@JvmField internal val transferQuestionText: @Composable () -> Unit = { Text("Перенести доступ на этот телефон?") }
@JvmField internal val oldDeviceWarningText: @Composable () -> Unit = { Text("Прежнее Android-устройство потеряет доступ к KANAT. Подписка сохранится. Если перенос уже начат, продолжим ту же операцию.") }
