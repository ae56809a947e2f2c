package app.m24.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each top-level val holds one lambda instance for the whole program, so every caller passes the
 * same reference instead of building a new lambda on each composition.
 */
private val accountIconLambda: @Composable () -> Unit = { M24Icon(M24Glyph.ACCOUNT, M24Ink) }

/**
 * The colour is read from MaterialTheme when the lambda runs, so it follows the theme in force
 * where it is placed.
 */
private val hours48Lambda: @Composable () -> Unit = { Text("48 часов бесплатно · без карты", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) }

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val startFreeButtonLambda: @Composable RowScope.() -> Unit = { Text("Начать бесплатно") }

private val alreadyAccountButtonLambda: @Composable RowScope.() -> Unit = { Text("Уже есть аккаунт") }

private val checkSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Проверить подписку и доступ") }

private val helpConnectionButtonLambda: @Composable RowScope.() -> Unit = { Text("Помочь с подключением") }

private val addKanatButtonLambda: @Composable RowScope.() -> Unit = { Text("Добавить кнопку KANAT") }

private val laterButtonLambda: @Composable RowScope.() -> Unit = { Text("Позже") }

private val globeTileLambda: @Composable () -> Unit = { M24IconTile(M24Glyph.GLOBE, M24Blue) }

/**
 * The 12 dp spacing applies only between the two children.
 */
private val columnContentLambda: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Сервер настроен из вашего профиля. Добавлять ключ вручную не нужно."
                )
                M24Notice("Выбор другой страны пока недоступен.")
            } }

private val yourConnectionTextLambda: @Composable () -> Unit = { Text("Ваше подключение") }

private val understoodButtonLambda: @Composable RowScope.() -> Unit = { Text("Понятно") }
