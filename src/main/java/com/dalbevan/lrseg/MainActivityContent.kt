/*
 * Stacks three layers in one full-size Box, each later one drawn over the earlier: the WebView
 * with the activity's chrome client, the GIF banner fed from the imgListUrl string, and the splash
 * while loading is true.
 */
package com.dalbevan.lrseg

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalbevan.lrseg.ui.component.FullscreenGifBanner
import com.dalbevan.lrseg.ui.component.SplashScreen
import com.dalbevan.lrseg.ui.component.WebView

@Composable
fun MainActivityContent(activity: MainActivity, loading: Boolean) {
    Box(modifier = Modifier.fillMaxSize()) {
        WebView(Modifier.fillMaxSize(), activity, activity.customWebChromeClient)
        FullscreenGifBanner(activity, stringResource(R.string.imgListUrl))
        if (loading) SplashScreen()
    }
}
