package app.m24.connect

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.WindowAdapter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * The start command (README): the app as a user starts it, MainActivity launched by its host,
 * Robolectric, with the stand-ins up. Arguments: how many seconds to run (default 300). With a
 * display it shows the screen in a window and turns clicks and typed keys into touches and key
 * events; without one it writes target/kanat-screen.png and prints the texts on the screen.
 */
fun main(args: Array<String>) {
    System.setProperty("kanat.seconds", args.firstOrNull() ?: "300")
    // Robolectric makes AWT headless when it starts; a window needs the toolkit up before that.
    if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit()
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Android's part around the app: it starts the components the app asks for and answers its dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-mdpi")
class AppHost {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val input = ConcurrentLinkedQueue<(View) -> Unit>()
    private var main: ActivityController<MainActivity>? = null
    private var service: ServiceController<M24VpnService>? = null
    private var starts = 0
    private var answeredPermission: Any? = null
    @Volatile private var closed = false

    @Test
    fun run() {
        HostRule().apply { before() }
        main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        val window = if (GraphicsEnvironment.isHeadless()) null else openWindow()
        val deadline = System.currentTimeMillis() + System.getProperty("kanat.seconds").toLong() * 1000
        var drawn = 0L
        while (!closed && System.currentTimeMillis() < deadline) {
            val view = main!!.get().window.decorView
            while (true) input.poll()?.invoke(view) ?: break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runRequestedComponents()
            if (window != null && System.currentTimeMillis() - drawn > 150) {
                val image = draw(view)
                SwingUtilities.invokeLater { window.icon = ImageIcon(image); window.repaint() }
                drawn = System.currentTimeMillis()
            }
            Thread.sleep(20)
        }
        if (window == null) {
            val view = main!!.get().window.decorView
            javax.imageio.ImageIO.write(draw(view), "png", File("target/kanat-screen.png").absoluteFile.also {
                println("screen: $it")
            })
            texts(view).forEach { println("text: $it") }
        }
    }

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity::class.java)

    /** Runs what the app started, as Android would: its own activities and service, and the answers to its dialogs. */
    private fun runRequestedComponents() {
        val activity = main!!.get()
        shadowOf(activity).nextStartedActivityForResult?.let { request ->
            // Android's VPN consent dialog: the user allows the connection.
            println("android: VPN consent asked, allowed")
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermission }?.let { request ->
            answeredPermission = request
            // Android's notification permission dialog: the user allows it.
            println("android: ${request.requestedPermissions.joinToString()} asked, allowed")
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            (activity as ComponentActivity).onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: break
            when (intent.component?.className) {
                MainActivity::class.java.name -> main!!.newIntent(intent)
                DisconnectActivity::class.java.name -> Robolectric.buildActivity(DisconnectActivity::class.java, intent).setup()
                TileConnectionActivity::class.java.name -> Robolectric.buildActivity(TileConnectionActivity::class.java, intent).setup()
                else -> println("android: would open $intent ${intent.dataString.orEmpty()}")
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != M24VpnService::class.java.name) continue
            val running = service
            if (running == null) {
                service = Robolectric.buildService(M24VpnService::class.java, intent).create().startCommand(0, ++starts)
            } else {
                @Suppress("DEPRECATION")
                running.withIntent(intent).startCommand(0, ++starts)
            }
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    private fun draw(view: View): BufferedImage {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(view.width * view.height)
        bitmap.getPixels(pixels, 0, view.width, 0, 0, view.width, view.height)
        return BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_ARGB).apply {
            setRGB(0, 0, view.width, view.height, pixels, 0, view.width)
        }
    }

    /** The texts on the screen, in the order the semantics tree holds them. */
    private fun texts(view: View): List<String> {
        val roots = mutableListOf<ViewRootForTest>()
        fun find(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(view)
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun openWindow(): JLabel {
        val label = JLabel()
        label.isFocusable = true
        label.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) = touch(MotionEvent.ACTION_DOWN, e)
            override fun mouseReleased(e: java.awt.event.MouseEvent) = touch(MotionEvent.ACTION_UP, e)
        })
        label.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: java.awt.event.KeyEvent) {
                val char = e.keyChar
                input += { view ->
                    val events = when (char) {
                        '\b' -> arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                        '\n' -> arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                        else -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(char)) ?: emptyArray()
                    }
                    events.forEach { view.dispatchKeyEvent(it) }
                }
            }
        })
        val frame = JFrame("KANAT")
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: java.awt.event.WindowEvent) { closed = true }
        })
        frame.contentPane.add(label)
        val view = main!!.get().window.decorView
        label.preferredSize = java.awt.Dimension(view.width, view.height)
        frame.pack()
        frame.isVisible = true
        label.requestFocusInWindow()
        return label
    }

    private fun touch(action: Int, e: java.awt.event.MouseEvent) {
        input += { view ->
            val now = SystemClock.uptimeMillis()
            val event = MotionEvent.obtain(now, now, action, e.x.toFloat(), e.y.toFloat(), 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }
}
