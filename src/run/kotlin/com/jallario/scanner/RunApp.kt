/*
 * Stack holds one ActivityController per live activity, top last, like a task's back stack. Each
 * pass of run advances the main looper, pushes newly started activities through start, destroys
 * finished ones through end and resumes a stopped top. Show prints the top screen's texts when
 * they change, and save writes a PNG when a different activity comes on screen.
 */
package com.jallario.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The start: Robolectric does the Android host's part. It starts the manifest's MAIN/LAUNCHER activity under App,
// keeps the main looper running in real time for -Drun.seconds (30), brings each activity the app starts to the
// front, prints the front activity and its texts whenever they change and saves a PNG of each new screen.
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    /**
     * The folder is emptied each time the class is set up, so file numbering restarts at 001.
     */
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA) // the user allows the camera
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // With the default of 30 the loop ends 30 000 ms after this line; -Drun.seconds=5 gives 5
        // 000.
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "30").toLong() * 1000
        var toast: Any? = null
        var clock = System.currentTimeMillis()
        while (clock < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // Advancing by the real time passed, about 50 ms plus the pass's own work, lets
            // delayed posts fire on a wall-clock schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            while (true) start(shadowOf(app).nextStartedActivity ?: break)
            stack.filter { it.get().isFinishing }.forEach { stack.remove(it); end(it) }
            val front = stack.lastOrNull() ?: break
            // A top left in CREATED was stopped when something covered it; once that finished, it
            // is brought back as on returning to it.
            if (state(front) == Lifecycle.State.CREATED) front.restart().resume()
            // The identity check prints each toast once; a toast without plain text is read from
            // its custom view.
            ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
                toast = it
                println("  toast: " + (ShadowToast.getTextOfLatestToast() ?: texts(it.view).joinToString(" | ")))
            }
            show(front.get())
        }
        stack.asReversed().forEach(::end)
    }

    private var shown = ""
    private var saved: Activity? = null

    private fun show(activity: Activity) {
        val screen = activity.javaClass.simpleName + ": " + texts(activity.window.decorView).joinToString(" | ")
        if (screen == shown) return
        shown = screen
        println(screen)
        // Only a change of activity saves a PNG: A, then B, then A again gives three files, while
        // new texts on A only print.
        if (activity !== saved) save(activity)
    }

    private fun state(controller: ActivityController<out Activity>) =
        (controller.get() as ComponentActivity).lifecycle.currentState

    private fun end(controller: ActivityController<out Activity>) {
        // Steps down from wherever the activity is, so pause and stop are skipped when it is
        // already past them.
        if (state(controller) == Lifecycle.State.RESUMED) controller.pause()
        if (state(controller).isAtLeast(Lifecycle.State.STARTED)) controller.stop()
        controller.destroy()
    }

    private fun start(intent: Intent) {
        // A CLEAR_TASK intent, like the one goStartup sends, ends every activity top first and
        // starts from an empty stack.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.asReversed().forEach(::end)
            stack.clear()
        } else {
            stack.lastOrNull()?.takeIf { state(it) == Lifecycle.State.RESUMED }?.pause()?.stop()
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup().also { show(it.get()) }
    }

    /**
     * A Compose root yields its unmerged semantics texts sorted by top, then left; plain views are
     * walked depth first.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity) {
        val decor = activity.window.decorView
        // A view not yet laid out gives no file and leaves saved unchanged, so the activity can be
        // saved on its next change.
        if (decor.width == 0 || decor.height == 0) return
        saved = activity
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Numbered by the files already present: with two PNGs saved, StartupActivity becomes
        // 003-StartupActivity.png.
        val file = File(screens, "%03d-%s.png".format(screens.list()!!.size + 1, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
