/*
 * Shows a full-screen pager of images fetched from a URL, which advances on its own, with a close
 * control drawn over its top edge. The image list starts empty. A launched effect replaces it with
 * the result of Http.fetchImgList. The pager reads its page count from that list, so pages appear
 * only once the fetch returns. One visible flag removes the whole banner. The close controls or an
 * empty result clear it, and nothing here sets it back to true.
 */
package com.dalbevan.lrseg.ui.component

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalbevan.lrseg.Http
import com.dalbevan.lrseg.R
import org.json.JSONArray
import kotlinx.coroutines.delay

@Composable
fun FullscreenGifBanner(
    context: Context,
    url: String,
    modifier: Modifier = Modifier
) {
    // Remembered so that recompositions reuse one client instead of asking Http for another each
    // time.
    val client = remember { Http.getOkHttpClient() }
    // Once false, the Box leaves composition, which also cancels the LaunchedEffect coroutine
    // below.
    var visible by remember { mutableStateOf(true) }
    var imgItems by remember { mutableStateOf(JSONArray()) }

    if (visible) {
        Box(
            modifier = modifier.fillMaxSize()
        ) {
            // The lambda reads imgItems on each call, so the count is 0 before the fetch and
            // follows the new array after it.
            val pagerState = rememberPagerState { imgItems.length() }
            // Loads the images, then advances the pager every 3 seconds; hides the banner when there is nothing to show.
            LaunchedEffect(pagerState) {
                imgItems = Http.fetchImgList(context, client, url)
                if (imgItems.length() == 0) {
                    visible = false
                    return@LaunchedEffect
                }
                while (true) {
                    // Cancellation after the banner closes takes effect at this suspension point.
                    delay(3000L)
                    // Wraps to the first page, e.g. with 3 items on page 2, (2 + 1) % 3 = 0. The
                    // check after the fetch keeps the divisor non-zero.
                    val nextPage = (pagerState.currentPage + 1) % imgItems.length()
                    pagerState.animateScrollToPage(nextPage)
                    if (imgItems.length() == 0) {
                        visible = false
                        return@LaunchedEffect
                    }
                }
            }

            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { index ->
                val item = imgItems.getJSONObject(index)
                // Each page hands its JSON object to GifImage, filling the page.
                GifImage(
                    item,
                    Modifier.fillMaxSize(),
                )
            }

            // Declared after the pager, so Box draws this 100dp strip on top of the images.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "",
                        color = Color.White,
                        modifier = Modifier.clickable { visible = false }
                    )
                    // Tapping the 30dp icon hides the banner.
                    Image(
                        painter = painterResource(R.drawable.room_close),
                        contentDescription = "Close",
                        modifier = Modifier
                            .size(30.dp)
                            .clickable { visible = false }
                    )
                }
            }
        }
    }
}
