package com.dalbevan.lrseg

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
        return true
    }

    /** Hands the picked files (null when cancelled) to the page's callback, once. */
    fun onFileChooserResult(resultCode: Int, data: Intent?) {
        filePathCallback?.onReceiveValue(FileChooserParams.parseResult(resultCode, data))
        filePathCallback = null
    }
}
