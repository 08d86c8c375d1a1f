/*
 * Shows one banner entry: Coil loads the item's imgUrl, cropped to fill, and a tap starts a VIEW
 * intent for its targetUrl. The imgUrl also serves as content description, which is what
 * ScreenTest searches by.
 */
package com.dalbevan.lrseg.ui.component

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import org.json.JSONObject

@Composable
fun GifImage(item: JSONObject, modifier: Modifier) {
    val context = LocalContext.current
    val imgUrl = item.optString("imgUrl")
    AsyncImage(
        model = imgUrl,
        contentDescription = imgUrl,
        contentScale = ContentScale.Crop,
        modifier = modifier.clickable {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("targetUrl"))))
        }
    )
}
