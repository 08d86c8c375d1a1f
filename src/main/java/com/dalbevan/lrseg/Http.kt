/*
 * Fetches and checks remote data over OkHttp, running each blocking call on the IO dispatcher and
 * switching to the main dispatcher only to show toasts. Callers get a client from getOkHttpClient
 * and pass it into every suspend function. Requests are built by buildRequest, which by default
 * sends the single browser User-Agent from defaultHeaders. The image list falls back to a built-in
 * array on any failure, checkUrl probes candidate addresses in order, and decodeUrls turns Base64
 * entries into strings or falls back to a comma-separated resource.
 */
package com.dalbevan.lrseg

import android.content.Context
import android.net.Uri
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.apache.commons.codec.binary.Base64
import org.json.JSONArray
import org.json.JSONObject

object Http {
    suspend fun fetchImgList(context: Context, client: OkHttpClient, url: String): JSONArray =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response on both branches. A body that is missing or is not a
                // JSON array makes the constructor throw, and the catch turns that into the
                // fallback too, so callers never get an exception from this function.
                client.newCall(buildRequest(url)).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx status shows the same toast and returns the same fallback as
                        // the exception path, so both failures look alike to the caller.
                        showToastOnMain(context, "网络请求失败，请检查网络连接")
                        logError("fetchImgList", "Failed request to $url, code=${response.code}")
                        fallbackImgList()
                    } else {
                        JSONArray(response.body?.string())
                    }
                }
            } catch (e: Exception) {
                logError("fetchImgList", "Exception when fetching $url", e)
                showToastOnMain(context, "网络请求失败，请检查网络连接")
                fallbackImgList()
            }
        }

    /**
     * Toasts must be shown on the UI thread, so this switches to the main dispatcher, and a caller
     * on IO suspends until it returns.
     */
    suspend fun showToastOnMain(context: Context, msg: String): Unit =
        withContext(Dispatchers.Main) {
            showToast(context, msg)
        }

    /**
     * Builds a new array on each call from a fixed literal of four entries, each holding imgUrl
     * and targetUrl keys.
     */
    fun fallbackImgList(): JSONArray {
        return JSONArray(
            """
            [
                {
                    "imgUrl": "https://images.pexels.com/photos/2286895/pexels-photo-2286895.jpeg",
                    "targetUrl": "https://www.baidu.com"
                },
                {
                    "imgUrl": "https://images.pexels.com/photos/417074/pexels-photo-417074.jpeg",
                    "targetUrl": "https://www.baidu.com"
                },
                {
                    "imgUrl": "https://images.pexels.com/photos/709552/pexels-photo-709552.jpeg",
                    "targetUrl": "https://www.baidu.com"
                },
                {
                    "imgUrl": "https://images.pexels.com/photos/2444403/pexels-photo-2444403.jpeg",
                    "targetUrl": "https://www.baidu.com"
                }
            ]
            """.trimIndent()
        )
    }

    /**
     * Only moves fetchUrlRequest onto the IO dispatcher; getUrls, login and getAppCode wrap their
     * helpers the same way.
     */
    suspend fun fetchUrl(context: Context, client: OkHttpClient, code: String): JSONObject =
        withContext(Dispatchers.IO) {
            fetchUrlRequest(context, client, code)
        }

    suspend fun checkUrl(
        client: OkHttpClient,
        urlList: JSONArray
    ): String = withContext(Dispatchers.IO) {
        // Tries each entry in order and returns the first URL, with its added parameters, that
        // answers with a 2xx status. Failures and exceptions are logged and the loop moves on, and
        // if none succeed the result is an empty string.
        for (i in 0 until urlList.length()) {
            var url = urlList.optString(i) ?: continue

            val uri = Uri.parse(url)
            val existingParams = uri.queryParameterNames
            val missingParams = mutableListOf<String>()

            // Only parameters absent from the query are appended, so an address that already has
            // hideTipsBar=false keeps that value.
            if (!existingParams.contains("hideTipsBar")) {
                missingParams.add("hideTipsBar=true")
            }
            if (!existingParams.contains("isApp")) {
                missingParams.add("isApp=true")
            }

            if (missingParams.isNotEmpty()) {
                val separator = if (uri.query.isNullOrBlank()) "?" else "&"
                url += separator + missingParams.joinToString("&")
            }

            logDebug(message = "Checking URL: $url")
            try {
                val request = buildRequest(url, defaultHeaders())
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        logDebug(message = "Successful response from $url")
                        // Returning from inside use still closes the response before the label
                        // leaves withContext.
                        return@withContext url
                    } else {
                        logError(message = "Failed request to $url: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                logError(message = "Error checking $url", throwable = e)
            }
        }
        return@withContext ""
    }

    suspend fun getUrls(context: Context, client: OkHttpClient): JSONArray =
        withContext(Dispatchers.IO) {
            getUrlsRequest(context, client)
        }

    suspend fun login(client: OkHttpClient, baseUrl: String, code: String): String =
        withContext(Dispatchers.IO) {
            loginRequest(code, baseUrl, client)
        }

    suspend fun getAppCode(context: Context, client: OkHttpClient): String =
        withContext(Dispatchers.IO) {
            getAppCodeRequest(context, client)
        }

    fun buildRequest(
        url: String,
        headers: Map<String, String> = defaultHeaders(),
        method: String = "GET",
        body: RequestBody? = null
    ): Request {
        val builder = Request.Builder().url(url)
        // addHeader keeps any existing value for the same name instead of replacing it.
        headers.forEach { (key, value) -> builder.addHeader(key, value) }
        // Any method other than POST, or POST with a null body, produces a GET request.
        return if (method == "POST" && body != null) {
            builder.post(body).build()
        } else {
            builder.build()
        }
    }

    suspend fun requestJson(
        client: OkHttpClient,
        url: String,
        headers: Map<String, String> = defaultHeaders(),
        method: String = "GET",
        body: RequestBody? = null
    ): JSONObject? = withContext(Dispatchers.IO) {
        requestJsonRequest(url, headers, method, body, client)
    }

    fun defaultHeaders(): Map<String, String> =
        mapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android 10; Pixel 3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Mobile Safari/537.36"
        )

    /**
     * Any setup failure is rethrown as an unchecked RuntimeException, so callers get no client at
     * all rather than a fallback.
     */
    fun getOkHttpClient(): OkHttpClient {
        try {
            // Checks certificate chains against the platform's trusted certificates
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, SecureRandom())
            val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory

            // The cast takes the first trust manager from the default factory as an
            // X509TrustManager, which OkHttp needs alongside the socket factory.
            return OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                .build()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    fun decodeUrls(context: Context, jsonArray: JSONArray?): List<String> {
        // A null or empty array falls back to the url string resource split on commas with no
        // trimming, so spaces after commas stay in the entries.
        if (jsonArray == null || jsonArray.length() == 0) {
            return context.getString(R.string.url).split(",")
        }

        val length = jsonArray.length()
        val result = ArrayList<String>(length)
        for (i in 0 until length) {
            // Each element is read as a Base64 string, and its decoded bytes become a String in
            // the platform default charset. The result keeps the input order and length.
            val decodedBytes = Base64.decodeBase64(jsonArray.getString(i))
            result.add(String(decodedBytes))
        }
        return result
    }
}
