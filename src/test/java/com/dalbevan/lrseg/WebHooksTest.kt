/*
 * Robolectric tests of the activity's web hooks. A page's camera request is answered after the
 * Android CAMERA permission result. File picks pass from the chooser activity back to the page's
 * callback. Back either asks before leaving the portal or steps back in WebView history.
 * CameraRequest and Chooser are hand-made fakes of the platform's abstract PermissionRequest and
 * FileChooserParams that record or return what the tests need.
 */
package com.dalbevan.lrseg

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WebHooksTest : AppTest() {
    private class CameraRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("http://localhost:8716")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        /**
         * grant and deny only record their call, so tests can check which answer the page got.
         */
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    private class Chooser(private val intent: Intent) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        /**
         * Hands back the test's own intent, so the started activity can be matched by its action.
         */
        override fun createIntent() = intent
    }

    private fun askCamera(result: Int): CameraRequest {
        start()
        val request = CameraRequest()
        activity.customWebChromeClient.onPermissionRequest(request)
        // The page request must have reached the activity as a runtime CAMERA permission ask; its
        // request code is reused below to feed the result back as the system would.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        return request
    }

    @Test
    fun pagePermissionIsGrantedWhenTheCameraPermissionIs() {
        val request = askCamera(PackageManager.PERMISSION_GRANTED)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
        assertFalse(request.denied)
    }

    @Test
    fun pagePermissionIsDeniedWhenTheCameraPermissionIsRefused() {
        val request = askCamera(PackageManager.PERMISSION_DENIED)
        assertNull(request.granted)
        assertTrue(request.denied)
    }

    private fun pick(resultCode: Int, data: Intent?): List<Array<Uri>?> {
        start()
        val picked = mutableListOf<Array<Uri>?>()
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // onShowFileChooser must return true, meaning the app owns the pick and keeps the callback
        // that fills picked.
        assertTrue(activity.customWebChromeClient.onShowFileChooser(activity.webView, ValueCallback { picked.add(it) }, Chooser(chooser)))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        activity.customWebChromeClient.onFileChooserResult(Activity.RESULT_OK, data)
        return picked
    }

    @Test
    fun pickedFileReachesThePageOnce() {
        val picked = pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        // A single pick comes only in data, not clipData, so the page gets a one-element array.
        assertEquals(listOf("content://files/1"), picked.single()!!.map { it.toString() })
    }

    @Test
    fun cancelledPickGivesThePageNull() {
        // listOf(null) means exactly one delivery, carrying null.
        assertEquals(listOf(null), pick(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun backOnThePortalAsksBeforeExiting() {
        start()
        // On this portal URL Back opens a dialog: its negative button leaves the activity running,
        // and its positive one finishes it.
        activity.webView.loadUrl("http://localhost:8716/Portal?a=1")
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        pump()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backElsewhereGoesBackInTheWebViewThenLeaves() {
        start()
        // Two entries give a history to go back through, so the first Back goes back in the
        // WebView once and the activity stays; the second finishes it.
        shadowOf(activity.webView).pushEntryToHistory("http://localhost:8716/a")
        shadowOf(activity.webView).pushEntryToHistory("http://localhost:8716/b")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
