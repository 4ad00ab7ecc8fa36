/*
 * Starts MovieWebViewActivity with a URL and a JSON list of cookies, then checks that it is
 * already finishing after setup and that CookieManager holds only the cookie with a non-blank
 * name.
 */
package com.zaltazo.iplaykiosk

import android.content.Intent
import android.webkit.CookieManager
import com.zaltazo.iplaykiosk.Fixtures.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MovieWebViewActivityTest {
    @Test
    fun setsNamedCookiesAndSkipsBlankNamesBeforeItCloses() {
        // The first entry's name is a single space, so it counts as blank and is skipped; the
        // second uses a leading-dot domain and the secure flag.
        val cookies = """[{"name":" ","value":"lost","domain":"movies.test"},
            {"name":"sid","value":"42","domain":".movies.test","secure":true}]"""
        val intent = Intent(app, MovieWebViewActivity::class.java)
            .putExtra(MovieWebViewActivity.EXTRA_URL, "https://movies.test/watch")
            .putExtra(MovieWebViewActivity.EXTRA_COOKIES, cookies)
        val activity = Robolectric.buildActivity(MovieWebViewActivity::class.java, intent).setup().get()

        assertTrue(activity.isFinishing)
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://movies.test"))
    }
}
