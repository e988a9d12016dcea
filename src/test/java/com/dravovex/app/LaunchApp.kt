/*
 * Renders the launched activity's window to PNG twice, before and after moving the main looper's
 * clock, so the start screen and what follows it can be compared by eye.
 */
package com.dravovex.app

import android.graphics.Bitmap
import android.graphics.Canvas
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
        // setup() drives the activity through create, start and resume, so the decor view is
        // attached before the first capture.
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val screen = { name: String ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screens").mkdirs()
            File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        screen("launch")
        // Advances the paused looper's clock by two seconds and runs every task that comes due,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        screen("after-2s")
    }
}
