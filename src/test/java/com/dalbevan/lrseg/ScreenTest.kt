/*
 * Robolectric tests of what the screen shows over the WebView: the banner's images from /imgList,
 * its fallback image and toast on failure, the banner client's certificate check, and when the
 * splash goes. Each test sets a canned response in AppTest's map, starts MainActivity, and polls
 * the Compose semantics tree by content description.
 */
package com.dalbevan.lrseg

import android.content.Intent
import javax.net.ssl.SSLHandshakeException
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreenTest : AppTest() {
    /**
     * Builds one image-list entry whose imgUrl and targetUrl both point at the test server and
     * carry index i, so item(1) names /img/1.gif and banner=1.
     */
    private fun item(i: Int) = "{\"imgUrl\": \"http://localhost:8716/img/$i.gif\", \"targetUrl\": \"http://localhost:8716/Portal?banner=$i\"}"

    @Test
    fun bannerShowsTheListedImagesInTurnOpensTheirTargetAndCloses() {
        responses["/imgList"] = MockResponse().setBody("[${item(0)}, ${item(1)}]")
        start()
        assertTrue(waitFor { described("/img/0.gif").isNotEmpty() })
        click(described("/img/0.gif").single())
        // The tap goes through GifImage's VIEW intent, which Robolectric records instead of
        // launching.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://localhost:8716/Portal?banner=0", opened.dataString)
        assertTrue(waitFor { described("/img/1.gif").isNotEmpty() }) // after 3 s of the real clock
        click(described("Close").single())
        assertTrue(described(".gif").isEmpty() && described("Close").isEmpty())
    }

    @Test
    fun unreachableImageListShowsTheFallbackAndAToast() {
        responses["/imgList"] = MockResponse().setResponseCode(500)
        start()
        assertTrue(waitFor { described("pexels-photo-2286895.jpeg").isNotEmpty() })
        assertEquals("网络请求失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bannerClientRefusesACertificateThatIsNotTrusted() {
        val https = MockWebServer()
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // The server presents a freshly generated certificate, so the call is expected to fail the
        // handshake rather than reach the body enqueued below.
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        https.enqueue(MockResponse().setBody("[${item(0)}]"))
        assertThrows(SSLHandshakeException::class.java) {
            Http.getOkHttpClient().newCall(Request.Builder().url(https.url("/imgList")).build()).execute()
        }
        https.shutdown()
    }

    @Test
    fun splashShowsWhileLoadingAndGoesAtProgress100() {
        start()
        // Progress is fed straight into the chrome client, whose onProgress lambda decides when
        // the splash goes: 60 keeps it, 100 removes it.
        activity.customWebChromeClient.onProgressChanged(activity.webView, 60)
        pump()
        assertEquals(1, described("Splash Image").size)
        activity.customWebChromeClient.onProgressChanged(activity.webView, 100)
        pump()
        assertTrue(described("Splash Image").isEmpty())
    }

    @Test
    fun splashGoesAfterFiveSecondsOfLoading() {
        start()
        pump()
        assertEquals(1, described("Splash Image").size)
        Thread.sleep(5000) // the splash's delay runs on the real clock
        assertTrue(waitFor { described("Splash Image").isEmpty() })
    }
}
