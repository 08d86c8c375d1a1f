package com.dalbevan.lrseg

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app under Robolectric, its host here (README: mvn -B test -Dtest=Start), against the backend of stubs/. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        var url: String? = null
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            url = shadowOf(activity.webView).lastLoadedUrl
            if (url != null) break
            Thread.sleep(100)
        }
        ShadowLog.getLogs().filter { it.msg.startsWith("Using code") }.forEach { println(it.msg) }
        println("URL loaded: $url")
    }
}
