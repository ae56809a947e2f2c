/*
 * Holds fixed Compose content lambdas, each kept as a val so every use shares one instance rather
 * than building a new lambda. The RowScope values can only run inside a RowScope receiver, such as
 * a Row, and the ColumnScope values only inside a ColumnScope. They take no parameters and share
 * no state, so the order of use does not matter.
 */
@file:Suppress("UnusedReceiverParameter")

package app.m24.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As an object, it is created once on first access, and its vals live for the rest of the process.
 */
object ComposableSingletonsAppScreensKt {
    /**
     * Labels are literal Russian strings, not resources, so they do not follow the device locale.
     */
    internal val copyDetailsText: @Composable RowScope.() -> Unit = {
        Text("Скопировать сведения")
    }

    internal val vpnSystemSettingsText: @Composable RowScope.() -> Unit = {
        Text("Системные настройки VPN")
    }

    internal val contactSupportText: @Composable RowScope.() -> Unit = {
        Text("Связаться с поддержкой")
    }

    internal val openDownloadPageText: @Composable RowScope.() -> Unit = {
        Text("Открыть страницу скачивания")
    }

    internal val privacyPolicyText: @Composable RowScope.() -> Unit = {
        Text("Политика конфиденциальности")
    }

    /**
     * The row lays out its children left to right, so the Spacer adds only horizontal space
     * between the 18.dp icon and the label.
     */
    internal val copyMaxNumberContent: @Composable RowScope.() -> Unit = {
        M24Icon(M24Glyph.COPY, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Скопировать номер MAX")
    }

    /**
     * This has the same label as contactSupportText but is a separate value, so editing one
     * leaves the other unchanged.
     */
    internal val secondContactSupportText: @Composable RowScope.() -> Unit = {
        Text("Связаться с поддержкой")
    }

    internal val componentsAndSourceText: @Composable RowScope.() -> Unit = {
        Text("Компоненты и исходный код")
    }

    /**
     * The version text here and the one in installedVersionContent are separate literals and must
     * be updated together.
     */
    internal val aboutHeaderContent: @Composable ColumnScope.() -> Unit = {
        Text("KANAT", fontSize = 24.sp)
        M24Notice("Версия 0.35.0-alpha\nAndroid 8.0 и новее · ARM64")
        M24Notice("Тестовая версия. Доступность и скорость зависят от сети и устройства.")
    }

    /**
     * A 14.sp muted caption sits above the 26.sp version string, followed by a notice.
     */
    internal val installedVersionContent: @Composable ColumnScope.() -> Unit = {
        Text("Установлено", color = M24Muted, fontSize = 14.sp)
        Text("0.35.0-alpha", fontSize = 26.sp)
        M24Notice("Обновления KANAT доступны на нашем сайте.")
    }
}
