/*
 * Sends a request built by Http.buildRequest on the IO dispatcher and parses its body as a JSON
 * object. A null header map becomes empty, and a non-success status or any exception is logged
 * with the URL and returns null.
 */
package com.dalbevan.lrseg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONObject

suspend fun requestJsonRequest(
    url: String,
    headers: Map<String, String>?,
    method: String,
    body: RequestBody?,
    client: OkHttpClient
): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val request =
            Http.buildRequest(url, headers.orEmpty(), method, body)
        // use closes the response on both the early return and the parse path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logError(message = "Request failed: $url (${response.code})")
                return@withContext null
            }
            JSONObject(response.body!!.string())
        }
    } catch (e: Exception) {
        logError(message = "Request exception: $url", throwable = e)
        null
    }
}
