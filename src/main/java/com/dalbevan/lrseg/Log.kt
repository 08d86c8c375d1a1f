/*
 * Thin wrappers over android.util.Log that default the tag to lrseg, plus a random UUID string.
 */
package com.dalbevan.lrseg

import android.util.Log
import java.util.UUID

private const val TAG = "lrseg"

fun logDebug(tag: String = TAG, message: String) {
    Log.d(tag, message)
}

fun logError(tag: String = TAG, message: String, throwable: Throwable? = null) {
    Log.e(tag, message, throwable)
}

fun generateUUID(): String = UUID.randomUUID().toString()
