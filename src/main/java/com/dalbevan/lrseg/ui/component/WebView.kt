/*
 * Wraps an Android WebView for Compose. The factory builds and configures the view once, stores it
 * on the given activity so code holding the activity can reach it, and attaches the supplied
 * chrome client. No page is loaded here, so the stored reference is the way outside code can reach
 * the view.
 */
package com.dalbevan.lrseg.ui.component

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dalbevan.lrseg.CustomWebChromeClient
import com.dalbevan.lrseg.MainActivity

@Composable
fun WebView(
    modifier: Modifier = Modifier,
    activity: MainActivity,
    customWebChromeClient: CustomWebChromeClient
) {
    AndroidView(
        factory = { context ->
            // 创建并配置 WebView
            android.webkit.WebView(context).apply {
                // This is assigned inside the factory, so the activity field is set only when the
                // view is first created during composition.
                activity.webView = this
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus(View.FOCUS_DOWN)

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // With multiple-window support on, requests to open a new window go to the
                    // chrome client instead of loading in this view.
                    setSupportMultipleWindows(true)
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    allowFileAccess = true
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                    mediaPlaybackRequiresUserGesture = false
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    javaScriptCanOpenWindowsAutomatically = true
                    userAgentString =
                        WebSettings.getDefaultUserAgent(context) + " Chrome/96.0.4664.45 Mobile Safari/537.36"
                    mediaPlaybackRequiresUserGesture = false
                    setGeolocationEnabled(true)
                    // Every load skips cached copies and goes to the network.
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }

                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                webChromeClient = customWebChromeClient
            }
        },
        modifier = modifier // 应用外部传入的 Modifier
    )
}
