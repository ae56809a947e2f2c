package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by SupportDialog.
 */
internal object ComposableSingletonsSupportDialogKt {
  /**
   * Dialog title.
   */
  internal val titleText: @Composable () -> Unit = {
    Text("Поддержка KANAT")
  }

  /**
   * Telegram button label.
   */
  internal val telegramButtonText: @Composable RowScope.() -> Unit = {
    Text("Telegram · @example_support")
  }

  /**
   * MAX button label.
   */
  internal val maxButtonText: @Composable RowScope.() -> Unit = {
    Text("Написать в MAX")
  }

  /**
   * Copy-number button label.
   */
  internal val copyNumberButtonText: @Composable RowScope.() -> Unit = {
    Text("Скопировать номер для MAX")
  }

  /**
   * Close button label.
   */
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }
}
