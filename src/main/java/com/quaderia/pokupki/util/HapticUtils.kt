package com.quaderia.pokupki.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object HapticUtils {
    /**
     * Performs a short tactile feedback vibration. Uses the predefined click effect
     * on Android Q+ and falls back to a 20ms vibration on older versions.
     */
    fun performCheckVibration(context: Context) {
        // Any failure, such as a SecurityException without vibrate permission, just means no
        // feedback; callers never see an exception.
        try {
            // From API 31 the vibrator comes from VibratorManager, since VIBRATOR_SERVICE is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                val vibrator = vibratorManager?.defaultVibrator
                if (vibrator != null) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and 30 still use VIBRATOR_SERVICE but can play the predefined click
                // effect.
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator != null) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                }
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // Before API 29 there is no predefined click, so a plain 20 ms vibration stands
                // in.
                @Suppress("DEPRECATION")
                vibrator?.vibrate(20)
            }
        } catch (e: Exception) {
            // Ignore hardware failures or security restrictions safely
        }
    }
}
