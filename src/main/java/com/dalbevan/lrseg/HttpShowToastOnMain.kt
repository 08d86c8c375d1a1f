/*
 * Shows a short toast, switching to the main dispatcher so callers on background coroutines can
 * use it.
 */
package com.dalbevan.lrseg

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showToast(context: Context, msg: String) {
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            msg,
            Toast.LENGTH_SHORT
        ).show()
    }
}
