package com.zaltazo.iplaykiosk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import com.zaltazo.iplaykiosk.kiosk.KioskPolicy
import com.zaltazo.iplaykiosk.stubs.LicenceServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: Robolectric starts KioskApp and MainActivity as Android would, with two
 * sample apps installed and allowed (Robolectric has no other apps), prints what the home shows and
 * saves target/home.png; then the Admin button opens AdminActivity, a licence key goes to the
 * licence server stand-in, and target/admin.png is saved. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        LicenceServerStub.start().use { licenceServer ->
            SecurePrefs.setString(app, KioskPolicy.KEY_API_BASE_URL, licenceServer.url)
            Fixtures.installApp("com.example.racing", "Racing Game")
            Fixtures.installApp("com.example.puzzle", "Puzzle Game")
            MainActivity.saveAllowedPackages(app, setOf("com.example.racing", "com.example.puzzle"))

            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Fixtures.advance(1000)
            show("home", home)

            home.findViewById<TextView>(R.id.btnAdmin).performClick()
            val admin = Robolectric.buildActivity(AdminActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            admin.findViewById<TextView>(R.id.inputLicenseKey).text = "ABCD-EFGH-1234"
            admin.findViewById<TextView>(R.id.btnActivateLicense).performClick()
            val status = admin.findViewById<TextView>(R.id.textLicenseStatus)
            Fixtures.idleUntil { status.text.startsWith("Licence:") }
            show("admin", admin)
            Fixtures.advance(1000)
            println("Home after the activation: ${home.findViewById<TextView>(R.id.lockReason).text}")
        }
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} shows:")
        Fixtures.shownTexts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${file.absolutePath}")
    }
}
