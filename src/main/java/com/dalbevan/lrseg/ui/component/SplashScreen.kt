/*
 * Shows a full-screen drawable centred in a box, then removes it after a fixed delay by flipping a
 * remembered visibility flag from a coroutine launched on first composition; the box stays
 * composed but empty afterwards.
 */
package com.dalbevan.lrseg.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.dalbevan.lrseg.R
import kotlinx.coroutines.delay
import androidx.compose.runtime.LaunchedEffect

@Composable
fun SplashScreen() {
    // Remembered so recomposition keeps the current value; it starts as true again only if this
    // composable leaves and re-enters composition.
    var isVisible by remember { mutableStateOf(true) }

    // 5秒后隐藏启动图片
    LaunchedEffect(Unit) {
        // The Unit key means this effect runs once per entry into composition.
        delay(5000L)
        isVisible = false
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (isVisible) {
            Image(
                painter = painterResource(id = R.drawable.lldcover),
                contentDescription = "Splash Image",
                contentScale = ContentScale.FillHeight, // 图片高度填充，等比例缩放
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
