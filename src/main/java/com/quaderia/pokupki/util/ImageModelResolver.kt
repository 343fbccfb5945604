package com.quaderia.pokupki.util

import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.sync.AuthApiClient
import java.io.File

object ImageModelResolver {
    fun resolveImageModel(photoPath: String?, photosDir: File? = null): Any? {
        if (photoPath.isNullOrBlank()) return null

        // 1) The path itself points to a local file
        val localFile = File(photoPath)
        // Zero-byte files count as missing and fall through to the other sources.
        if (localFile.exists() && localFile.isFile && localFile.length() > 0L) {
            return localFile
        }

        // 2) Local file from app photo storage (fallback if photos dir wasn't passed)
        val resolvedPhotosDir = photosDir ?: runCatching {
            PokupkiApp.getInstance().photoStorageManager.getPhotosDir()
        }.getOrNull()

        // Only the file name is kept, so a path recorded under another directory still finds the
        // copy in storage: "/x/y/a.jpg" → photosDir/a.jpg.
        val fileName = photoPath.substringAfterLast('/')
        if (resolvedPhotosDir != null && fileName.isNotBlank()) {
            val fileInStorage = File(resolvedPhotosDir, fileName)
            if (fileInStorage.exists() && fileInStorage.isFile && fileInStorage.length() > 0L) {
                return fileInStorage
            }
        }

        // 3) Remote URL
        if (photoPath.startsWith("http://", ignoreCase = true) || photoPath.startsWith("https://", ignoreCase = true)) {
            if (photoPath.startsWith("https:///") || photoPath.startsWith("http:///")) {
                val pathWithoutProtocol = photoPath.substringAfter(":///")
                return toAbsoluteServerUrl(pathWithoutProtocol)
            }
            return photoPath
        }

        // 4) Server relative path (/api/...)
        if (photoPath.startsWith("/api/", ignoreCase = true) || photoPath.startsWith("api/", ignoreCase = true)) {
            return toAbsoluteServerUrl(photoPath)
        }

        return localFile.takeIf { it.exists() && it.isFile && it.length() > 0L }
    }

    fun toAbsoluteServerUrl(path: String, serverUrl: String = AuthApiClient.DEFAULT_BASE_URL): String {
        // A blank base or a bare scheme falls back to the default host. A leading slash is added
        // to path when it is missing.
        val normalizedBase = serverUrl.trim().trimEnd('/')
        val finalBase = when {
            normalizedBase.isBlank() -> AuthApiClient.DEFAULT_BASE_URL
            normalizedBase.equals("https://", ignoreCase = true) -> AuthApiClient.DEFAULT_BASE_URL
            normalizedBase.equals("http://", ignoreCase = true) -> AuthApiClient.DEFAULT_BASE_URL
            else -> normalizedBase
        }
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        return finalBase + normalizedPath
    }

    /**
     * Собирает модель аватара/картинки: HTTP(S) URL или локальный [File],
     * для URL опционально с [cacheKey] для сброса кэша.
     */
    fun resolveAvatarModel(avatarUrl: String?, cacheKey: String? = null): Any? {
        // Centralized logic: use the same resolver for all image sources.
        val model = resolveImageModel(avatarUrl) ?: return null

        // Apply cacheKey (cache invalidation) to the URL when we have it.
        // Files are returned as-is.
        return when (model) {
            is File -> model
            else -> {
                // Everything else is a URL string.
                val urlModel = model as String
                if (!cacheKey.isNullOrBlank()) {
                    // Existing query parameters are kept: "u?a=1" with key "7" → "u?a=1&v=7".
                    val sep = if (urlModel.contains("?")) "&" else "?"
                    "$urlModel${sep}v=$cacheKey"
                } else {
                    urlModel
                }
            }
        }
    }
}
