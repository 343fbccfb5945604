package com.quaderia.pokupki.util

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

object DevicePerformanceManager {

    /**
     * Null means not yet computed. Volatile makes a stored result visible to other threads.
     */
    @Volatile
    private var cachedIsLowEnd: Boolean? = null

    /**
     * Detects whether the current device is considered low-end performance.
     * Caches the result in memory per process.
     */
    fun isLowEndDevice(context: Context): Boolean {
        if (cachedIsLowEnd != null) {
            return cachedIsLowEnd == true
        }

        val isLowEnd = try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val isLowRamDevice = activityManager?.isLowRamDevice == true
            
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            
            // A device with < 3GB RAM or very few logical cores is treated as low-end.
            val totalRamBytes = memoryInfo.totalMem
            // 3221225472 is 3 × 1024³ bytes. The range starts at 1, so a totalMem of 0 from an
            // unfilled MemoryInfo does not count as low memory.
            val isLowMemory = totalRamBytes in 1L until 3221225472L // 3 GB cap
            
            val numCores = Runtime.getRuntime().availableProcessors()
            // Four or fewer logical cores counts as low-end.
            val isFewCores = numCores in 1..4
            
            isLowRamDevice || isLowMemory || isFewCores
        } catch (e: Throwable) {
            false
        }

        cachedIsLowEnd = isLowEnd
        return isLowEnd
    }

    /**
     * Checks if the device is running in battery power-save mode.
     */
    fun isPowerSaveMode(context: Context): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            powerManager?.isPowerSaveMode == true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns a recommended memory allocation ratio for image memory caches.
     * Limits allocation on low-end devices or in power-save mode.
     *
     * @return fraction of memory (e.g. 0.15 for 15% cache allocation)
     */
    fun getRecommendedImageMemoryCachePercent(context: Context): Double {
        // Either low-end hardware or power-save mode is enough to pick the smaller share.
        return if (isLowEndDevice(context) || isPowerSaveMode(context)) {
            0.15
        } else {
            0.25 // Standard limit
        }
    }

    /**
     * Returns a recommended max disk cache size in bytes based on hardware tier.
     */
    fun getRecommendedDiskCacheSizeBytes(context: Context): Long {
        return if (isLowEndDevice(context)) {
            25L * 1024L * 1024L // 25MB
        } else {
            50L * 1024L * 1024L // 50MB
        }
    }

    /**
     * Resets the cached low-end detection result, for tests.
     */
    fun resetCacheForTests() {
        cachedIsLowEnd = null
    }
}
