/*
 * Posts a visitor-login form to baseUrl's visitor_login endpoint on the IO dispatcher and returns
 * data.qrcode from the JSON reply. A non-success status, missing body, malformed JSON or network
 * exception is logged and becomes an empty string, so callers test for "" instead of catching.
 */
package com.dalbevan.lrseg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * 游客登录
 *
 * @param code 登录使用的代码，同时作为 appcode 提交
 * @param baseUrl API后端的地址
 * @param client okHttpClient主要用于发送和接收http请求
 * @return 返回数据中的 qrcode，失败时返回空字符串
 */
suspend fun loginRequest(
    code: String,
    baseUrl: String,
    client: OkHttpClient
): String = withContext(Dispatchers.IO) {
    // The same code value fills both the code and appcode fields.
    val formbody = FormBody.Builder()
        .add("deviceid", "h5:${generateUUID()}")
        .add("code", code)
        .add("bind_id_to_username", "0")
        .add("appcode", code)
        .build()

    val api = "$baseUrl/api/user/visitor_login"

    val request = Http.buildRequest(api, method = "POST", body = formbody)

    try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logError(message = "Login failed: ${response.code}")
                return@withContext ""
            }
            // A null body fails the !! here, and a missing data or qrcode key throws
            // JSONException; both are handled by the catch below.
            val json = JSONObject(response.body!!.string())
            json.getJSONObject("data")
                .getString("qrcode")
        }
    } catch (e: Exception) {
        logError(message = "Exception during login", throwable = e)
        ""
    }
}
