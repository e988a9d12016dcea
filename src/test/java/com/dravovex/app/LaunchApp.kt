package com.dravovex.app

import android.graphics.Bitmap
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: Robolectric plays Android, launches MainActivity as the launcher would and
 * writes what the window shows to target/screens/launch.png and, 2 s later, after-2s.png.
 * Run by `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val screen = { name: String ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(android.graphics.Canvas(bitmap))
            File("target/screens").mkdirs()
            File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        screen("launch")
        // The main screen's progress bar animates until a page finishes, so time goes on task by task.
        val end = android.os.SystemClock.uptimeMillis() + 2000
        while (android.os.SystemClock.uptimeMillis() < end) looper.runOneTask()
        repeat(20) { looper.runOneTask() }
        screen("after-2s")
    }
}
