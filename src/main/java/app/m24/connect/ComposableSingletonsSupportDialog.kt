package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by SupportDialog.
 */
internal object ComposableSingletonsSupportDialogKt {
  /**
   * Dialog title,
   * location: SupportDialog.kt#kr5gpu
   */
  internal val lambda657079888: @Composable () -> Unit = {
    Text("Поддержка KANAT")
  }

  /**
   * Telegram button label,
   * location: SupportDialog.kt#kr5gpu
   */
  internal val lambda610008039: @Composable RowScope.() -> Unit = {
    Text("Telegram · @example_support")
  }

  /**
   * MAX button label,
   * location: SupportDialog.kt#kr5gpu
   */
  internal val lambda741689488: @Composable RowScope.() -> Unit = {
    Text("Написать в MAX")
  }

  /**
   * Copy-number button label,
   * location: SupportDialog.kt#kr5gpu
   */
  internal val lambda1005386513: @Composable RowScope.() -> Unit = {
    Text("Скопировать номер для MAX")
  }

  /**
   * Close button label,
   * location: SupportDialog.kt#kr5gpu
   */
  internal val lambda744845911: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }
}
