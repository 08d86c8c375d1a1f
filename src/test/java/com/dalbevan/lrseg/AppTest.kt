package com.dalbevan.lrseg

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the app does, against a server on the address that strings.xml names. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val server = MockWebServer()
    val responses = mutableMapOf<String, MockResponse>()
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return responses.entries.firstOrNull { request.path!!.startsWith(it.key) }?.value
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(8716)
    }

    /** Ends the activity and lets Compose's pending frames run, so the next test's composition is not left waiting. */
    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.shutdown()
    }

    private var controller: ActivityController<MainActivity>? = null

    /** Starts the activity, runs [beforeFocus], then gives its window focus as a device does after resuming it. */
    fun start(beforeFocus: () -> Unit = {}) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        beforeFocus()
        controller!!.windowFocusChanged(true)
    }

    /** Runs the main looper for [millis] and lays Compose out, as a drawing device would. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun pump(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        composeRoot(activity.window.decorView)?.measureAndLayoutForTest()
        Thread.sleep(20)
    }

    fun waitFor(condition: () -> Boolean): Boolean {
        repeat(400) { if (condition()) return true; pump() }
        return condition()
    }

    fun loadedUrl(): String? = shadowOf(activity.webView).lastLoadedUrl

    fun requestsTo(path: String) = requests.filter { it.path!!.startsWith(path) }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    /** The composed nodes whose content description contains [text]. */
    fun described(text: String): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
            .filter { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it } }
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }
}
