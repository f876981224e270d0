// The host's part of a start, Robolectric playing Android: creates App (and Host's part), starts the manifest's launcher activity
// (then each activity the app starts), lets the main looper run and saves a picture of the screen to target/.
// Run by the README's start command; -Dsteps="type:editTextEmail=a@b.c;click:buttonLogin;wait:3;shot:login;..."
// plays a person's touches: type:<id>=<text>, click:<id>, tap:<shown text>, dialog:<positive|negative>, back, wait:<s>, shot:<name>.
package com.jalnovex.heineken.stubs

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<Activity>()
    private val top get() = activities.last { !it.isFinishing }

    @Test
    fun start() {
        Host.start(app)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        run(2.0)
        for (step in System.getProperty("steps", "").split(";").filter { it.isNotBlank() }) {
            println("step: $step")
            val (verb, arg) = (step.trim() + ":").split(":", limit = 2).let { it[0] to it[1].removeSuffix(":") }
            when (verb) {
                "type" -> find<EditText>(arg.substringBefore("=")).setText(arg.substringAfter("="))
                "click" -> find<View>(arg).performClick()
                "tap" -> tap(top.window.decorView, arg)
                "dialog" -> (ShadowDialog.getLatestDialog() as AlertDialog)
                    .getButton(if (arg == "negative") DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE).performClick()
                "back" -> top.onBackPressed()
                "wait" -> run(arg.toDouble())
                "shot" -> shot(arg)
            }
            run(0.5)
        }
        shot("start")
    }

    private fun <T : View> find(name: String): T =
        top.findViewById(app.resources.getIdentifier(name, "id", app.packageName))

    private fun tap(view: View, text: String): Boolean {
        if (view is TextView && view.text.toString() == text && view.isShown) {
            var v: View = view
            while (!v.isClickable && v.parent is View) v = v.parent as View
            return v.performClick()
        }
        return view is ViewGroup && (0 until view.childCount).any { tap(view.getChildAt(it), text) }
    }

    private fun launch(intent: android.content.Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // Each started activity is brought up to resumed while earlier ones stay resumed, unlike
        // Android, which pauses and stops the previous activity when a new one comes to the front.
        activities += Robolectric.buildActivity(cls, intent).setup().get()
        println("host: started ${cls.simpleName}")
    }

    /** Lets the main looper and the app's threads run for the given seconds, starting what the app asks the host for. */
    private fun run(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                // Only intents for this app's own activities are started; any other, such as a
                // share chooser or a link, is just printed, whereas Android would open the
                // matching app.
                if (intent.component?.packageName == app.packageName) launch(intent)
                else println("host: opens ${intent.action} ${intent.data ?: ""} ${intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) } ?: ""}")
            }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun shot(name: String) {
        val root = top.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            println("dialog: ${d.allTexts()}")
            canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen of ${top.javaClass.simpleName}: ${file.absolutePath}")
    }

    private fun View.allTexts(): List<String> = when {
        this is TextView && isShown && text.isNotEmpty() -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allTexts() }
        else -> emptyList()
    }
}
