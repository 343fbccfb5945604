/*
 * Each call joins PokupkiSync and the component into one tag, and any Throwable from the Log call
 * sends the same text to the console instead.
 */
package com.quaderia.pokupki.data.sync

import android.util.Log

/**
 * Logs through android.util.Log and falls back to stdout/stderr when Log is unavailable.
 */
object SyncLog {
    /**
     * This is the prefix of every tag: i("Repo", "x") logs under "PokupkiSync:Repo".
     */
    private const val TAG = "PokupkiSync"

    fun i(component: String, message: String) {
        try {
            Log.i("$TAG:$component", message)
        } catch (e: Throwable) {
            println("[$TAG:$component] INFO: $message")
        }
    }

    fun d(component: String, message: String) {
        try {
            Log.d("$TAG:$component", message)
        } catch (e: Throwable) {
            println("[$TAG:$component] $message")
        }
    }

    fun w(component: String, message: String) {
        try {
            Log.w("$TAG:$component", message)
        } catch (e: Throwable) {
            println("[$TAG:$component] WARN: $message")
        }
    }

    fun e(component: String, message: String, throwable: Throwable? = null) {
        try {
            Log.e("$TAG:$component", message, throwable)
        } catch (e: Throwable) {
            // Only the throwable's message is printed, not its stack trace, and a null throwable
            // leaves a trailing blank.
            System.err.println("[$TAG:$component] ERROR: $message ${throwable?.message ?: ""}")
        }
    }
}
