/*
 * Fixed Russian labels for a help dialog, held as top-level composable lambdas so every caller
 * reuses the same instance.
 */
package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmField internal val understoodText: @Composable RowScope.() -> Unit = { Text("Понятно") }
/**
 * This one has no RowScope receiver, unlike the button labels around it, so it fits a title slot.
 */
@JvmField internal val helpTitleText: @Composable () -> Unit = { Text("Поможем подключиться") }
@JvmField internal val copyDetailsText: @Composable RowScope.() -> Unit = { Text("Скопировать сведения") }
@JvmField internal val siteAndUpdatesText: @Composable RowScope.() -> Unit = { Text("Сайт и обновления KANAT") }
@JvmField internal val writeToSupportText: @Composable RowScope.() -> Unit = { Text("Написать в поддержку") }
