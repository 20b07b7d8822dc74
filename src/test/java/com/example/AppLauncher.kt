package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric, its host here, the way Android does, lets it settle and writes
 * a screenshot of its window. Not a test: the README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test
    fun launch() {
        // setup() takes the activity through create, start and resume until visible, as a real
        // launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The session check runs on a background thread; give it time to answer.
        repeat(30) {
            // Thirty rounds of 100 ms give about 3 s. Idling runs the work posted to the main
            // thread, and the sleep lets the background thread answer.
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        // Uses the laid-out window size from the 411x891dp qualifiers. NATIVE graphics makes
        // draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A screenshot system property overrides the path; a relative path resolves against the
        // working directory.
        val out = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs through JUnit so the Robolectric runner sets up the Android environment first.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric leaves a non-daemon thread behind.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
