package it.brarotix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import it.brarotix.app.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.IdServiceStandIn
import stubs.LicenceServerStandIn

/**
 * The start command (see README): MainActivity launched by its host, Robolectric on SDK 35, with
 * the stand-ins of stubs/servers running; what it shows is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
class StartApp {
    private val idService = IdServiceStandIn()
    private val licenceServer = LicenceServerStandIn()

    init {
        System.setProperty("id.service", idService.start())
        System.setProperty("licence.api", licenceServer.start())
    }

    @get:Rule val rule = composeRule(MainActivity::class.java)

    @Test fun start() {
        try {
            rule.waitForIdle()
            // captureToImage() times out under Robolectric, so the window's views are drawn instead.
            val view = rule.activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(shot)) }
            val png = File(System.getProperty("start.png", "target/start.png"))
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Start screen saved to ${png.absolutePath}")
        } finally {
            idService.stop()
            licenceServer.stop()
            System.clearProperty("id.service")
            System.clearProperty("licence.api")
        }
    }
}
