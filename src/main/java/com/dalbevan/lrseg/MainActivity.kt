/*
 * Hosts a web app in a WebView and works out which address to open the first time the window gains
 * focus. onCreate sets up the GIF-capable image loader, the two result launchers and the chrome
 * client, whose progress and permission callbacks drive the loading flag and the camera request;
 * the Compose content receives the activity and that flag. On first focus, loadUrl takes a code
 * from the clipboard or Http, reuses or refetches the saved URL pair, obtains a login QR code
 * once, and hands the final URL to the WebView. Back presses walk the WebView history, with an
 * exit prompt on portal pages.
 */
package com.dalbevan.lrseg

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import com.dalbevan.lrseg.ui.theme.Liveapprn2appTheme
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so the content recomposes when it changes; it starts true and is only set
     * false when page progress reaches 100.
     */
    private var isLoading: MutableState<Boolean> = mutableStateOf(true)
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Holds the page's permission request while the system camera prompt is open; the launcher
     * callback clears it after granting or denying.
     */
    var pendingWebPermissionRequest: PermissionRequest? = null
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    lateinit var customWebChromeClient: CustomWebChromeClient
    lateinit var webView: WebView
    /**
     * Makes the load in onWindowFocusChanged run once per activity instance, although focus is
     * gained many times.
     */
    private var urlLoadStarted = false

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        Log.e("MainActivity", "Activity onBackPressed called")
        val currentUrl = webView.url
        Log.e("MainActivity", "currentUrl: $currentUrl")
        
        // A URL containing "/Portal" always shows the exit prompt, even when the WebView has
        // history to go back to.
        if (currentUrl?.contains("/Portal") == true) {
            showExitConfirmationDialog()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // Reached only when the WebView has no history left, so the default back handling
            // takes over.
            super.onBackPressed()
        }
    }

    private fun showExitConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("退出应用")
            .setMessage("是否确认退出应用?")
            .setPositiveButton("是") { dialog, _ ->
                dialog.dismiss()
                // Only the positive button closes the activity; the negative button and cancelling
                // just dismiss the dialog.
                finish()
            }
            .setNegativeButton("否") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    // A code may be handed over through the clipboard as "code://<code>"
    private fun readClipboard(): String {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            val clip: ClipData? = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // Only the first clip item is read; a clip without text becomes empty and falls
                // through to the empty return.
                val text = clip.getItemAt(0).text?.toString().orEmpty()
                if (text.startsWith("code://")) {
                    return text.removePrefix("code://")
                }
            }
        }
        return ""
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PrefsHelper.init(this)
        
        val imageLoader = ImageLoader.Builder(this)
            .components {
                add(GifDecoder.Factory())
            }
            .build()
        // Set as the global default before setContent, so Coil image loads in the Compose content
        // can decode GIFs.
        Coil.setImageLoader(imageLoader)

        enableEdgeToEdge()

        // Both launchers are registered in onCreate because registerForActivityResult must be
        // called before the activity is started.
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (::customWebChromeClient.isInitialized) {
                // The isInitialized check covers a result arriving before customWebChromeClient is
                // assigned.
                customWebChromeClient.onFileChooserResult(result.resultCode, result.data)
            }
        }

        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // Grants exactly the resources the page asked for.
                pendingWebPermissionRequest?.grant(pendingWebPermissionRequest?.resources)
            } else {
                pendingWebPermissionRequest?.deny()
            }
            pendingWebPermissionRequest = null
        }

        // The second callback stores the request first, so cameraPermissionLauncher's result can
        // answer it.
        customWebChromeClient = CustomWebChromeClient(
            this,
            { progress ->
                if (progress == 100) isLoading.value = false
            },
            { request ->
                pendingWebPermissionRequest = request
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        )

        setContent {
            val loading by isLoading
            Liveapprn2appTheme(true) {
                MainActivityContent(this, loading)
            }
        }
    }

    // Android 10 and later give the clipboard only to the focused window, so the code is read and
    // the URL loaded when the window first gains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !urlLoadStarted) {
            urlLoadStarted = true
            // An empty clipboard result makes loadUrl fetch the code through Http instead.
            loadUrl(OkHttpClient(), readClipboard())
        }
    }

    fun loadWebViewUrl(url: String) {
        // WebView calls must run on the UI thread, so the load is posted there.
        runOnUiThread {
            webView.loadUrl(url)
        }
    }

    private fun loadUrl(okHttpClient: OkHttpClient, inCode: String) {
        lifecycleScope.launch {
            try {
                val code = if (inCode.isNotBlank()) inCode else Http.getAppCode(this@MainActivity, okHttpClient)
                logDebug(message = "Using code: $code")

                val savedUrl = PrefsHelper.get("response_url")
                val savedBaseUrl = PrefsHelper.get("response_base_url")
                // A saved URL is checked with Http.checkUrl first; if that returns empty, or
                // nothing is saved, Http.fetchUrl is called with the code. Either JSON must hold
                // both keys, or getString throws into the catch.
                val jsonObject = if (!savedUrl.isNullOrBlank()) {
                    val result = Http.checkUrl(okHttpClient, JSONArray(listOf(savedUrl)))
                    if (result.isNotEmpty()) {
                        JSONObject().apply {
                            put("response_url", result)
                            put("response_base_url", savedBaseUrl)
                        }
                    } else Http.fetchUrl(this@MainActivity, okHttpClient, code)
                } else Http.fetchUrl(this@MainActivity, okHttpClient, code)
                val url = jsonObject.getString("response_url")
                val baseUrl = jsonObject.getString("response_base_url")
                
                // Saved after every successful run so the next launch checks this pair first.
                PrefsHelper.save("response_url", url)
                PrefsHelper.save("response_base_url", baseUrl)
                
                val savedQrcode = PrefsHelper.get("qrcode")
                // Http.login is called only when no QR code is saved; the result is stored, so
                // later launches reuse it.
                val qrcode = if (savedQrcode.isNullOrBlank()) {
                    Http.login(okHttpClient, baseUrl, code).also {
                        PrefsHelper.save("qrcode", it)
                    }
                } else savedQrcode
                // For example "/p?a=1" becomes "/p?a=1&loginQrCode=X", while "/p" becomes
                // "/p?loginQrCode=X".
                val finalUrl = when {
                    url.contains("?") -> "$url&loginQrCode=$qrcode"
                    else -> "$url?loginQrCode=$qrcode"
                }
                loadWebViewUrl(finalUrl)
            } catch (e: Exception) {
                // Failures are only logged; isLoading stays true and nothing is loaded.
                logError(message = "Error in loadUrl", throwable = e)
            }
        }
    }
}
