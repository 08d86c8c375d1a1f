/*
 * Bridges WebView callbacks to the activity. Progress and permission requests go straight to the
 * constructor's lambdas. A file pick keeps the page's callback in filePathCallback, launches
 * fileChooserLauncher with the chooser's intent, and waits for onFileChooserResult to answer it.
 */
package com.dalbevan.lrseg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class CustomWebChromeClient(
    private val activity: MainActivity,
    private val onProgress: (Int) -> Unit,
    private val onPermission: (PermissionRequest) -> Unit
) : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        onProgress(newProgress)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        onPermission(request)
    }

    override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        filePathCallback = callback
        activity.fileChooserLauncher.launch(params.createIntent())
        // True tells WebView the pick is handled here, so the held callback must later be
        // answered.
        return true
    }

    /**
     * Hands the picked files (null when cancelled) to the page's callback, once. Parsed here rather than
     * with FileChooserParams.parseResult, which needs the WebView provider that the Robolectric host lacks.
     */
    fun onFileChooserResult(resultCode: Int, data: Intent?) {
        // clipData, used for multiple picks, wins over data; a bare data Uri gives a one-element
        // array, and neither gives null.
        val uris = if (resultCode != Activity.RESULT_OK) null
        else data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } } ?: data?.data?.let { arrayOf(it) }
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }
}
