package com.teldevia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.teldevia.app.di.ServiceLocator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app with Robolectric as its host (not part of the default test run):
 * mvn -B test -Dtest=RunApp -Dapp.seconds=60
 * The HTTP server answers on 127.0.0.1 while the main looper runs; the first screen is written
 * to target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    /**
     * Needs -Dapp.seconds; without it the loop runs 20 s. A value that is not a whole number
     * throws NumberFormatException.
     */
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val port = TestSupport.awaitReceiving()
        println("TV 无线快传 is receiving on http://127.0.0.1:$port/ (pairing code ${ServiceLocator.receiver.pairingCode.value})")
        val end = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "20").toLong() * 1000
        var shot = false
        while (System.currentTimeMillis() < end) {
            // Robolectric runs main-looper work only when idled, so the UI and anything posted to
            // it move only here.
            ShadowLooper.idleMainLooper()
            // The screenshot is taken once, after the first idle. createBitmap throws if the decor
            // view still has zero width or height.
            if (!shot) {
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // Written under the screenshot.dir property, or target when that is unset.
                val out = File(System.getProperty("screenshot.dir", "target"), "app.png")
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
                shot = true
            }
            // Leaves time for the server threads between idles.
            Thread.sleep(50)
        }
    }
}
