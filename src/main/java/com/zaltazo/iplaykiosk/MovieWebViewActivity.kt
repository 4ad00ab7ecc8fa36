package com.zaltazo.iplaykiosk

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.json.JSONArray

class MovieWebViewActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * While resumed, this checks once a second and closes the screen when no user is active or
     * rental_until_ms has passed. The check uses the wall clock, so changing the device time moves
     * the expiry.
     */
    private val sessionGuard = object : Runnable {
        override fun run() {
            val username = SecurePrefs.getString(this@MovieWebViewActivity, "cloud_active_username") ?: ""
            val rentalUntil = SecurePrefs.getLong(this@MovieWebViewActivity, "rental_until_ms", 0L)
            val now = System.currentTimeMillis()
            val active = username.isNotBlank() && rentalUntil > now
            if (!active) {
                finish()
                return
            }
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_webview)

        val topBar = findViewById<MaterialToolbar>(R.id.movieToolbar)
        val webView = findViewById<WebView>(R.id.movieWebView)
        topBar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        topBar.setNavigationOnClickListener { finish() }

        val sourceUrl = intent.getStringExtra(EXTRA_URL).orEmpty().ifBlank { DEFAULT_NETFLIX_URL }
        val cookiesJson = intent.getStringExtra(EXTRA_COOKIES).orEmpty()

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webViewClient = WebViewClient()

        // Cookies are set before loading, so the first request carries them.
        applyCookies(cookiesJson)
        webView.loadUrl(sourceUrl)
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting keeps repeated resumes from stacking two check loops.
        handler.removeCallbacks(sessionGuard)
        handler.post(sessionGuard)
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while paused. onResume checks again immediately.
        handler.removeCallbacks(sessionGuard)
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.movieWebView)
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    /**
     * Expects a JSON array of objects with name, value, domain, an optional path (default "/") and
     * secure. Malformed JSON is ignored, and entries without a name or domain are skipped.
     */
    private fun applyCookies(cookieJson: String) {
        if (cookieJson.isBlank()) return
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val array = runCatching { JSONArray(cookieJson) }.getOrNull() ?: return
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val name = item.optString("name").trim()
            val value = item.optString("value")
            val domain = item.optString("domain").trim()
            val path = item.optString("path", "/").ifBlank { "/" }
            val secure = item.optBoolean("secure", false)
            if (name.isBlank() || domain.isBlank()) continue

            val cookieHeader = buildString {
                append(name).append("=").append(value)
                append("; Path=").append(path)
                // A leading dot shares the cookie with subdomains such as www, which needs Domain.
                if (domain.startsWith(".")) append("; Domain=").append(domain)
                if (secure) append("; Secure")
            }

            val origin = if (domain.startsWith(".")) {
                "https://" + domain.removePrefix(".")
            } else {
                "https://$domain"
            }
            cookieManager.setCookie(origin, cookieHeader)
        }
        // Writes the cookies to persistent storage now, rather than waiting.
        cookieManager.flush()
    }

    companion object {
        const val EXTRA_URL = "extra_movie_url"
        const val EXTRA_COOKIES = "extra_movie_cookies"
        private const val DEFAULT_NETFLIX_URL = "https://www.netflix.com/browse"
    }
}
