package app.m24.connect

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import java.security.SecureRandom
import m24.client.Activation
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** An app run on its host: the stand-ins up, then Compose's test rule for the activities it starts. */
abstract class AppTest {
    protected val host = HostRule()
    /**
     * An empty rule starts no activity; tests launch their own, and the rule finds the Compose
     * content of whatever activity is running.
     */
    protected val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)
}

/** Waits, letting the app's background work finish, until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) = try {
    // substring matching lets a fragment of a longer text count. waitUntil throws once the timeout
    // passes.
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: Throwable) {
    // Prints the semantics tree on failure, so the log shows which screen was up instead, then
    // rethrows.
    println(onRoot().printToString())
    throw timeout
}

/** Waits for the app's background work, running the main looper meanwhile as Android would. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(15_000) {
    // With Robolectric's paused looper, work posted to the main thread runs only when the looper
    // is idled, so each poll drains it first.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Clicks the node with the text once it is enabled, scrolling to it where it scrolls. */
fun ComposeTestRule.click(text: String) {
    // runCatching turns a missing or disabled node into false, so polling continues instead of
    // failing on the first try.
    waitUntil(15_000) { runCatching { onNodeWithText(text).assertIsEnabled() }.isSuccess }
    // performScrollTo fails for a node outside a scrollable container; that failure is ignored and
    // the click still happens.
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/**
 * 32 random bytes as two lower-case hex digits each (a negative byte such as -1 gives "ff"), so
 * the code is the prefix plus 64 hex characters.
 */
fun newRecoveryCode(): String =
    "m24r_" + ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

fun store() = EncryptedStore(ApplicationProvider.getApplicationContext())

fun clipboardText(): String = ApplicationProvider.getApplicationContext<android.content.Context>()
    .getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

/** This phone with its own trial access, as the home button leaves it; returns its recovery code. */
fun phoneWithAccess(): String {
    val code = newRecoveryCode()
    store().saveRecoveryCode(code)
    Activation(store(), PortalApi()).prepare()
    return code
}
