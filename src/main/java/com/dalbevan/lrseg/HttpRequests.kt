package com.dalbevan.lrseg

import android.content.Context
import android.net.Uri
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/** The app code that the config endpoint (string base) names, else string code. */
suspend fun getAppCodeRequest(context: Context, client: OkHttpClient): String =
    Http.requestJson(client, context.getString(R.string.base))?.optString("code")
        ?.takeIf { it.isNotBlank() } ?: context.getString(R.string.code)

/** The portal URLs that the config endpoint lists in base64, else string url. */
suspend fun getUrlsRequest(context: Context, client: OkHttpClient): JSONArray {
    val data = Http.requestJson(client, context.getString(R.string.base))?.optJSONArray("data")
    return JSONArray(Http.decodeUrls(context, data))
}

/** The first reachable portal URL as response_url, and its scheme://host[:port] as response_base_url. */
suspend fun fetchUrlRequest(context: Context, client: OkHttpClient, code: String): JSONObject {
    val url = Http.checkUrl(client, Http.getUrls(context, client))
    check(url.isNotEmpty()) { "No portal URL reached for code $code" }
    val uri = Uri.parse(url)
    return JSONObject()
        .put("response_url", url)
        .put("response_base_url", "${uri.scheme}://${uri.encodedAuthority}")
}
