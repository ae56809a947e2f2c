package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by WebsitePairingButton.
 */
internal object ComposableSingletonsWebsitePairingButtonKt {
  /**
   * Open-cabinet button label.
   */
  internal val openCabinetButtonText: @Composable RowScope.() -> Unit = {
    Text("Открыть кабинет на сайте")
  }

  /**
   * Cancel-transfer button label.
   */
  internal val cancelTransferButtonText: @Composable RowScope.() -> Unit = {
    Text("Отменить перенос")
  }
}
