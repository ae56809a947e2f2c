/*
 * Runs the app outside a test suite. main hands AppHost to JUnit, whose Robolectric runner
 * supplies the Android environment, and AppHost.run loops until the time runs out or the window
 * closes. Each pass drains queued user input on the main looper, idles the looper, then acts as
 * Android: it starts the activities and VPN service the app requested and answers consent and
 * permission dialogs. Windows are read from WindowManagerGlobal and painted into one bitmap for
 * the Swing window or a PNG file. Swing listeners never touch Android views; they queue lambdas
 * that the loop runs on its own thread.
 */
package app.m24.connect

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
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
 * display it shows the screen in a window and turns clicks, drags, the wheel and typed keys into
 * touches, scrolls and key events (Escape is Android's back key); without one it writes
 * target/kanat-screen.png and prints the texts on the screen.
 */
fun main(args: Array<String>) {
    // A system property carries the duration into AppHost.run, which JUnit starts without
    // arguments.
    System.setProperty("kanat.seconds", args.firstOrNull() ?: "300")
    // Robolectric makes AWT headless when it starts; a window needs the toolkit up before that.
    if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit()
    // JUnitCore runs AppHost so that the Robolectric runner sets up the Android environment; the
    // exit code is 0 only if run passed.
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Android's part around the app: it starts the components the app asks for and answers its dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-mdpi")
class AppHost {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Filled from Swing's event thread and drained by the run loop, so a concurrent queue carries
     * input between the threads.
     */
    private val input = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * Set in run before anything reads it; later MainActivity intents reach this same activity
     * through newIntent.
     */
    private var main: ActivityController<MainActivity>? = null
    /**
     * Other activities the app opened, kept until they finish.
     */
    private val others = mutableListOf<ActivityController<out Activity>>()
    /**
     * The window a press landed on and its frame, held so the moves and the release of that
     * gesture go to the same window.
     */
    private var touched: Pair<View, Rect>? = null
    /**
     * Down time of the current gesture, reused in every event of that gesture.
     */
    private var touchedAt = 0L
    private var service: ServiceController<M24VpnService>? = null
    /**
     * Increasing start id for each startCommand, beginning at 1.
     */
    private var starts = 0
    /**
     * The last permission request answered, compared by identity so that one request is granted
     * once even while it stays the last one.
     */
    private var answeredPermission: Any? = null
    /**
     * Volatile because the Swing thread sets it on window close and the run loop reads it.
     */
    @Volatile private var closed = false

    @Test
    fun run() {
        // Called directly because this class has no rule field, and it must finish before the
        // activity is built.
        HostRule().apply { before() }
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        val window = if (GraphicsEnvironment.isHeadless()) null else openWindow()
        // With the default argument, the loop ends 300 seconds after this point.
        val deadline = System.currentTimeMillis() + System.getProperty("kanat.seconds").toLong() * 1000
        var drawn = 0L
        while (!closed && System.currentTimeMillis() < deadline) {
            // Android hands input on frame by frame, so each event gets its own frame.
            while (true) input.poll()?.also { it(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) } ?: break
            // Between input bursts the looper moves 50 ms on, so timers and animations advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runRequestedComponents()
            // Redraws at most once every 150 ms of real time.
            if (window != null && System.currentTimeMillis() - drawn > 150) {
                val image = draw()
                // The image is drawn on this thread; only the Swing update is handed to Swing's
                // event thread.
                SwingUtilities.invokeLater { window.icon = ImageIcon(image); window.repaint() }
                drawn = System.currentTimeMillis()
            }
            Thread.sleep(20)
        }
        // Headless runs have no window, so the last frame goes to a PNG and the screen's texts go
        // to stdout.
        if (window == null) {
            javax.imageio.ImageIO.write(draw(), "png", File("target/kanat-screen.png").absoluteFile.also {
                println("screen: $it")
            })
            windows().forEach { (view, _) -> texts(view).forEach { println("text: $it") } }
        }
    }

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity::class.java)

    /** Runs what the app started, as Android would: its own activities and service, and the answers to its dialogs. */
    private fun runRequestedComponents() {
        val activity = main!!.get()
        // Takes requests started for a result until one matches the VPN consent intent.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull {
            // prepare returns an intent only while consent is missing, and filterEquals matches it
            // against the started one while ignoring extras.
            it.requestCode >= 0 && VpnService.prepare(activity)?.filterEquals(it.intent) == true
        }?.let { request ->
            // Android's VPN consent dialog, launched for a result: the user allows the connection.
            println("android: VPN consent asked, allowed")
            // With the prepare result set to null, later prepare calls report consent as already
            // given.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermission }?.let { request ->
            answeredPermission = request
            // Android's notification permission dialog: the user allows it.
            println("android: ${request.requestedPermissions.joinToString()} asked, allowed")
            // Granted on the shadow application first, so a permission check inside the result
            // callback already sees it.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            (activity as ComponentActivity).onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        while (true) {
            // Starts recorded on the application are taken before those on the activity; the loop
            // ends when both queues are empty.
            val intent = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: break
            when (intent.component?.className) {
                // A new MainActivity intent goes to the running activity rather than to a second
                // instance.
                MainActivity::class.java.name -> main!!.newIntent(intent)
                DisconnectActivity::class.java.name -> others += Robolectric.buildActivity(DisconnectActivity::class.java, intent).setup()
                TileConnectionActivity::class.java.name -> others += Robolectric.buildActivity(TileConnectionActivity::class.java, intent).setup()
                else -> println("android: would open $intent ${intent.dataString.orEmpty()}")
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != M24VpnService::class.java.name) continue
            val running = service
            // The first start builds and creates the service; later starts reuse it with the new
            // intent.
            if (running == null) {
                service = Robolectric.buildService(M24VpnService::class.java, intent).create().startCommand(0, ++starts)
            } else {
                @Suppress("DEPRECATION")
                running.withIntent(intent).startCommand(0, ++starts)
            }
        }
        // A service that stopped itself is destroyed and dropped, so the next start request builds
        // a new one.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        // A finished activity's window closes, as on Android.
        others.removeAll { it.get().isFinishing.also { finished -> if (finished) it.pause().stop().destroy() } }
    }

    /** The open windows as Android stacks them, bottom first (activities and dialogs), each with its frame. */
    private fun windows(): List<Pair<View, Rect>> {
        val metrics = app.resources.displayMetrics
        val screen = Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        @Suppress("UNCHECKED_CAST")
        val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        // Hidden and zero-width roots are skipped; each frame is placed on the full screen by the
        // window's gravity and offsets.
        return roots.filter { it.isShown && it.width > 0 }.map { view ->
            val params = view.layoutParams as WindowManager.LayoutParams
            view to Rect().also { Gravity.apply(params.gravity, view.width, view.height, screen, params.x, params.y, it) }
        }
    }

    private fun draw(): BufferedImage {
        val metrics = app.resources.displayMetrics
        val (width, height) = metrics.widthPixels to metrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for ((view, frame) in windows()) {
            val params = view.layoutParams as WindowManager.LayoutParams
            // A dimming window darkens everything already drawn under it, with alpha from
            // dimAmount.
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            }
            canvas.save()
            // Each window is drawn in its own frame by shifting the canvas, and the shift is then
            // undone.
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // Android and AWT both use packed ARGB ints here, so the pixels copy over unchanged.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
            setRGB(0, 0, width, height, pixels, 0, width)
        }
    }

    /** The texts on the screen, in the order the semantics tree holds them. */
    private fun texts(view: View): List<String> {
        val roots = mutableListOf<ViewRootForTest>()
        // Collects every Compose root under the view, including nested ones.
        fun find(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(view)
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Unmerged nodes are walked, so the texts of merged children each appear on their own.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun openWindow(): JLabel {
        val label = JLabel()
        // Focusable so that the label receives key events.
        label.isFocusable = true
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) = touch(MotionEvent.ACTION_DOWN, e)
            override fun mouseDragged(e: java.awt.event.MouseEvent) = touch(MotionEvent.ACTION_MOVE, e)
            override fun mouseReleased(e: java.awt.event.MouseEvent) = touch(MotionEvent.ACTION_UP, e)
            override fun mouseWheelMoved(e: java.awt.event.MouseWheelEvent) = scroll(e)
        }
        label.addMouseListener(mouse)
        label.addMouseMotionListener(mouse)
        label.addMouseWheelListener(mouse)
        label.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: java.awt.event.KeyEvent) {
                val char = e.keyChar
                // Runs later on the loop thread, like all input. Backspace, Enter and Escape map
                // to delete, enter and back; other characters go through the virtual keyboard map,
                // and a character it cannot produce yields no events.
                input += {
                    val code = when (char) {
                        '\b' -> KeyEvent.KEYCODE_DEL
                        '\n' -> KeyEvent.KEYCODE_ENTER
                        '\u001b' -> KeyEvent.KEYCODE_BACK
                        else -> null
                    }
                    val events = if (code != null) arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
                    else KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(char)) ?: emptyArray()
                    // Keys go to the topmost window, as Android's focus does; the release follows the press.
                    val target = windows().lastOrNull()?.first
                    events.forEach { target?.dispatchKeyEvent(it) }
                }
            }
        })
        val frame = JFrame("KANAT")
        // Disposing the frame fires windowClosed, which sets closed and ends the run loop.
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: java.awt.event.WindowEvent) { closed = true }
        })
        frame.contentPane.add(label)
        val view = main!!.get().window.decorView
        // The label takes the decor view's size; under the mdpi qualifier one dp is one pixel.
        label.preferredSize = java.awt.Dimension(view.width, view.height)
        frame.pack()
        frame.isVisible = true
        label.requestFocusInWindow()
        return label
    }

    /** A touch goes to the topmost window at its own position; the moves and the release follow the press. */
    private fun touch(action: Int, e: java.awt.event.MouseEvent) {
        // Coordinates are shifted by the window frame, so the view gets them relative to its own
        // origin.
        input += {
            if (action == MotionEvent.ACTION_DOWN) { touched = windows().lastOrNull(); touchedAt = SystemClock.uptimeMillis() }
            touched?.let { (view, frame) ->
                val event = MotionEvent.obtain(
                    touchedAt, SystemClock.uptimeMillis(), action, e.x - frame.left.toFloat(), e.y - frame.top.toFloat(), 0,
                )
                view.dispatchTouchEvent(event)
                // Each event goes back to the pool once it has been dispatched.
                event.recycle()
            }
        }
    }

    /** The wheel scrolls what is under the pointer in the topmost window, as a mouse's wheel does on Android. */
    private fun scroll(e: java.awt.event.MouseWheelEvent) {
        input += {
            windows().lastOrNull()?.let { (view, frame) ->
                val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
                val coords = MotionEvent.PointerCoords().apply {
                    x = e.x - frame.left.toFloat()
                    y = e.y - frame.top.toFloat()
                    // AWT gives a positive rotation when the wheel turns toward the user, and
                    // Android's vertical scroll axis is positive upward, so one notch down gives
                    // -1.
                    setAxisValue(MotionEvent.AXIS_VSCROLL, -e.preciseWheelRotation.toFloat())
                }
                val now = SystemClock.uptimeMillis()
                // A single pointer, marked as a mouse tool from a mouse source.
                val event = MotionEvent.obtain(
                    now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(pointer), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
                )
                view.dispatchGenericMotionEvent(event)
                event.recycle()
            }
        }
    }
}
