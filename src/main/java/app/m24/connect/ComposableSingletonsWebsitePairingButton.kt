package app.m24.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by WebsitePairingButton.
 */
internal object ComposableSingletonsWebsitePairingButtonKt {
  /**
   * Open-cabinet button label,
   * location: WebsitePairingButton.kt#kr5gpu
   */
  internal val lambda1061438165: @Composable RowScope.() -> Unit = {
    Text("Открыть кабинет на сайте")
  }

  /**
   * Cancel-transfer button label,
   * location: WebsitePairingButton.kt#kr5gpu
   */
  internal val lambda1505521164: @Composable RowScope.() -> Unit = {
    Text("Отменить перенос")
  }
}
