/*
 * Stores strings in the private lrseg preferences; init must run before get or save, since the
 * lateinit field throws until set, and missing keys read as null.
 */
package com.dalbevan.lrseg

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("lrseg", Context.MODE_PRIVATE)
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun save(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
