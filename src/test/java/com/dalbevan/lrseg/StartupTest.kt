/*
 * Robolectric tests of startup: which code and portal URL the app uses, the visitor login, and
 * what it saves in PrefsHelper. config serves /config with a code and a base64 URL list, and
 * loginAnswers serves the login's qrcode. Each test then checks the URL the WebView loaded and the
 * requests the server recorded.
 */
package com.dalbevan.lrseg

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartupTest : AppTest() {
    /**
     * What the app must load and save as response_url when config lists the bare /Portal URL; the
     * loaded URL then adds &loginQrCode= and the qrcode.
     */
    private val portal = "http://localhost:8716/Portal?hideTipsBar=true&isApp=true"

    private fun config(code: String, vararg urls: String) {
        // Each URL is base64-encoded and quoted, so two URLs give a data array of two base64
        // strings.
        val data = urls.joinToString(",") { "\"" + Base64.getEncoder().encodeToString(it.toByteArray()) + "\"" }
        responses["/config"] = MockResponse().setBody("{\"code\": \"$code\", \"data\": [$data]}")
    }

    private fun loginAnswers(qrcode: String) {
        responses["/api/user/visitor_login"] = MockResponse().setBody("{\"data\": {\"qrcode\": \"$qrcode\"}}")
    }

    @Test
    fun firstStartLogsInAndLoadsThePortal() {
        config("abc", "http://localhost:8716/Portal")
        responses["/Portal"] = MockResponse()
        loginAnswers("Q1")
        start()
        assertTrue(waitFor { loadedUrl() != null })
        assertEquals("$portal&loginQrCode=Q1", loadedUrl())
        val login = requestsTo("/api/user/visitor_login").single()
        assertEquals("POST", login.method)
        // The login posts a form body in which the config code fills both code and appcode.
        assertTrue(login.body.readUtf8().contains("code=abc&bind_id_to_username=0&appcode=abc"))
        assertEquals(portal, PrefsHelper.get("response_url"))
        assertEquals("http://localhost:8716", PrefsHelper.get("response_base_url"))
        assertEquals("Q1", PrefsHelper.get("qrcode"))
    }

    @Test
    fun clipboardCodeGoesToLogin() {
        config("abc", "http://localhost:8716/Portal")
        responses["/Portal"] = MockResponse()
        loginAnswers("Q2")
        val context = RuntimeEnvironment.getApplication()
        start { // Android 10 and later hide the clipboard until the window has focus
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("code", "code://X9"))
        }
        assertTrue(waitFor { loadedUrl() != null })
        assertTrue(requestsTo("/api/user/visitor_login").single().body.readUtf8().contains("code=X9&bind_id_to_username=0&appcode=X9"))
    }

    @Test
    fun secondStartReusesSavedValuesWithoutLogin() {
        // /Other in the config shows that saved values win: neither it nor any /api path is
        // requested.
        config("abc", "http://localhost:8716/Other")
        responses["/Portal"] = MockResponse()
        PrefsHelper.init(RuntimeEnvironment.getApplication())
        PrefsHelper.save("response_url", portal)
        PrefsHelper.save("response_base_url", "http://localhost:8716")
        PrefsHelper.save("qrcode", "SAVED")
        start()
        assertTrue(waitFor { loadedUrl() != null })
        assertEquals("$portal&loginQrCode=SAVED", loadedUrl())
        assertTrue(requestsTo("/api").isEmpty() && requestsTo("/Other").isEmpty())
    }

    @Test
    fun unreachableConfigFallsBackToTheConfiguredCodeAndUrl() {
        // With no /config entry the dispatcher answers 404, so the code falls back to the string
        // resource, demo here, and the portal URL falls back too.
        responses["/Portal"] = MockResponse()
        loginAnswers("Q3")
        start()
        assertTrue(waitFor { loadedUrl() != null })
        assertEquals("$portal&loginQrCode=Q3", loadedUrl())
        assertTrue(requestsTo("/api/user/visitor_login").single().body.readUtf8().contains("code=demo"))
    }

    @Test
    fun failedLoginLoadsThePortalWithAnEmptyQrcode() {
        config("abc", "http://localhost:8716/Portal")
        responses["/Portal"] = MockResponse()
        // A 500 from login still loads the portal; the qrcode becomes empty and is saved as the
        // empty string.
        responses["/api/user/visitor_login"] = MockResponse().setResponseCode(500)
        start()
        assertTrue(waitFor { loadedUrl() != null })
        assertEquals("$portal&loginQrCode=", loadedUrl())
        assertEquals("", PrefsHelper.get("qrcode"))
    }

    @Test
    fun noReachableUrlLoadsNothing() {
        // /Gone has no response and gets 404, so it counts as unreachable; the ten extra pumps
        // give the app time to load something before the test asserts it did not.
        config("abc", "http://localhost:8716/Gone")
        start()
        assertTrue(waitFor { requestsTo("/Gone").isNotEmpty() })
        repeat(10) { pump() }
        assertNull(loadedUrl())
        assertTrue(requestsTo("/api").isEmpty())
        assertNull(PrefsHelper.get("response_url"))
    }
}
