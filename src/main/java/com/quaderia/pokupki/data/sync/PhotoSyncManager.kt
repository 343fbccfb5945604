package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.local.LoyaltyCardDao
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDao
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Менеджер синхронизации фото-вложений: загрузка локальных фото на сервер,
 * кэширование скачанных фото товаров и карт лояльности поверх [SyncApiClient] и [PhotoStorageManager].
 *
 * Загрузка и скачивание выполняются в Dispatchers.IO.
 */
class PhotoSyncManager(
    private val syncApiClient: SyncApiClient,
    private val photoStorageManager: PhotoStorageManager,
    private val shoppingDao: ShoppingDao
) {
    companion object {
        private const val TAG = "PhotoSyncManager"
    }

    /**
     * Загружает локальный файл фото на сервер и возвращает серверную ссылку.
     * Если путь уже является абсолютным URL http/https или серверным путем /api/,
     * просто возвращает его.
     */
    suspend fun uploadPhotoIfLocal(photoPath: String?, namespace: String = "items"): String? = withContext(Dispatchers.IO) {
        if (photoPath.isNullOrBlank()) return@withContext null

        // Если путь уже удаленный (http/https) или серверный путь API, возвращаем его без изменений
        if (photoPath.startsWith("http://", ignoreCase = true) ||
            photoPath.startsWith("https://", ignoreCase = true) ||
            photoPath.startsWith("/api/")) {
            return@withContext photoPath
        }

        val localFile = File(photoPath)
        // An empty or missing file yields null and is never sent.
        if (!localFile.exists() || !localFile.isFile || localFile.length() == 0L) {
            SyncLog.w(TAG, "Local photo file does not exist or is empty: $photoPath")
            return@withContext null
        }

        SyncLog.d(TAG, "Uploading local photo ($namespace): ${localFile.name}, size=${localFile.length()} bytes")
        try {
            val serverUrl = syncApiClient.uploadPhoto(localFile, namespace)
            if (serverUrl != null) {
                SyncLog.i(TAG, "Local photo successfully uploaded: $photoPath -> $serverUrl")
                serverUrl
            } else {
                SyncLog.w(TAG, "Local photo upload returned null for: $photoPath")
                null
            }
        } catch (e: Exception) {
            SyncLog.e(TAG, "Local photo upload failed with exception: ${e.message}", e)
            null
        }
    }

    /**
     * Скачивает одно фото с сервера в кэш, если оно еще не скачано,
     * и возвращает полный абсолютный путь к локальному файлу.
     */
    suspend fun downloadAndCachePhoto(remoteUrl: String?, itemServerId: String? = null): String? = withContext(Dispatchers.IO) {
        if (remoteUrl.isNullOrBlank()) return@withContext null

        // Если путь уже является локальным путем кэша или существующим локальным файлом, возвращаем его
        val localFile = File(remoteUrl)
        // A value that already names a non-empty local file is returned as is, so passing a cached
        // path back in never triggers a download.
        if (localFile.exists() && localFile.isFile && localFile.length() > 0L) {
            return@withContext localFile.absolutePath
        }

        // Извлекаем имя файла из ссылки (или генерируем его из UUID)
        var fileName = remoteUrl.substringAfterLast('/')
        val photosDir = photoStorageManager.getPhotosDir()
        // The last URL segment is used as the cache name only if it lands strictly inside
        // photosDir. A blank name, or one such as ".." that resolves elsewhere, is replaced by
        // "photo_" plus the first 8 characters of a random UUID.
        if (fileName.isBlank() || !isWithinDirectory(photosDir, File(photosDir, fileName))) {
            fileName = "photo_${UUID.randomUUID().toString().take(8)}.jpg"
        }

        val targetFile = File(photosDir, fileName)
        // On a cache hit the item's stored path is still rewritten, so a row holding the remote
        // URL ends up pointing at the local file.
        if (targetFile.exists() && targetFile.length() > 0L) {
            SyncLog.d(TAG, "Photo already cached locally: ${targetFile.absolutePath}")
            if (itemServerId != null) {
                shoppingDao.updatePhotoPathByServerId(itemServerId, targetFile.absolutePath)
            }
            return@withContext targetFile.absolutePath
        }

        SyncLog.d(TAG, "Starting photo download: $remoteUrl -> ${targetFile.name}")
        val success = syncApiClient.downloadPhoto(remoteUrl, targetFile)
        if (success && targetFile.exists() && targetFile.length() > 0L) {
            SyncLog.i(TAG, "Photo cached successfully: ${targetFile.absolutePath} (size: ${targetFile.length()} bytes)")
            if (itemServerId != null) {
                shoppingDao.updatePhotoPathByServerId(itemServerId, targetFile.absolutePath)
            }
            targetFile.absolutePath
        } else {
            SyncLog.w(TAG, "Photo download failed for: $remoteUrl")
            // Removes whatever the failed download left behind. A leftover non-empty file would
            // otherwise pass the cache check on the next call.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            null
        }
    }

    /**
     * Скачивает фото (лицевую или оборотную сторону) карты лояльности и обновляет путь в БД.
     */
    suspend fun downloadAndCacheCardPhoto(
        remoteUrl: String?,
        cardServerId: String,
        isFront: Boolean,
        cardId: Long = 0L,
        loyaltyCardDao: LoyaltyCardDao? = null
    ): String? = withContext(Dispatchers.IO) {
        if (remoteUrl.isNullOrBlank()) return@withContext null

        // Если путь уже локальный и существует, возвращаем его
        val localFile = File(remoteUrl)
        if (localFile.exists() && localFile.isFile && localFile.length() > 0L) {
            return@withContext localFile.absolutePath
        }

        // Определяем целевую папку для карты
        val cardDir = if (cardId > 0L) {
            photoStorageManager.getCardDirectory(cardId)
        } else {
            // Если cardId не передан, кэшируем по serverId
            val cardsBaseDir = File(photoStorageManager.getPhotosDir().parentFile, "cards")
            val extDir = File(cardsBaseDir, cardServerId)
            // The cardServerId must resolve to a subdirectory of "cards". An empty id maps to
            // "cards" itself, and "..", to its parent; both return null before any directory is
            // created.
            if (!isWithinDirectory(cardsBaseDir, extDir)) {
                SyncLog.w(TAG, "Card server id does not map to a card cache directory: $cardServerId")
                return@withContext null
            }
            if (!extDir.exists()) extDir.mkdirs()
            extDir
        }

        // The extension comes from the URL suffix, ignoring case. Any other ending, including a
        // query string after ".png", falls back to "jpg".
        val extension = if (remoteUrl.endsWith(".png", true)) "png" else if (remoteUrl.endsWith(".webp", true)) "webp" else "jpg"
        val fileName = (if (isFront) "front.$extension" else "back.$extension")
        val targetFile = File(cardDir, fileName)

        // Each side keeps one fixed file name per card directory. While that file is non-empty it
        // is returned for any remoteUrl with the same extension.
        if (targetFile.exists() && targetFile.length() > 0L) {
            SyncLog.d(TAG, "Card photo already cached: ${targetFile.absolutePath}")
            if (loyaltyCardDao != null) {
                if (isFront) {
                    loyaltyCardDao.updateFrontPhotoByServerId(cardServerId, targetFile.absolutePath)
                } else {
                    loyaltyCardDao.updateBackPhotoByServerId(cardServerId, targetFile.absolutePath)
                }
            }
            return@withContext targetFile.absolutePath
        }

        SyncLog.d(TAG, "Starting card photo download: $remoteUrl -> ${targetFile.name}")
        val success = syncApiClient.downloadPhoto(remoteUrl, targetFile)
        if (success && targetFile.exists() && targetFile.length() > 0L) {
            SyncLog.i(TAG, "Card photo cached successfully: ${targetFile.absolutePath} (${targetFile.length()} bytes)")
            if (loyaltyCardDao != null) {
                if (isFront) {
                    loyaltyCardDao.updateFrontPhotoByServerId(cardServerId, targetFile.absolutePath)
                } else {
                    loyaltyCardDao.updateBackPhotoByServerId(cardServerId, targetFile.absolutePath)
                }
            }
            targetFile.absolutePath
        } else {
            SyncLog.w(TAG, "Card photo download failed for: $remoteUrl")
            if (targetFile.exists()) {
                targetFile.delete()
            }
            null
        }
    }

    /**
     * Удаляет кэшированный файл фото с файловой системы устройства,
     * если путь локальный (не URL http/https и не путь API).
     */
    suspend fun deleteCachedPhoto(photoPath: String?) {
        if (photoPath.isNullOrBlank()) return

        // Не удаляем внешние ссылки и серверные пути API
        if (photoPath.startsWith("http://", ignoreCase = true) ||
            photoPath.startsWith("https://", ignoreCase = true) ||
            photoPath.startsWith("api/", ignoreCase = true) ||
            photoPath.startsWith("/api/", ignoreCase = true)) {
            return
        }

        try {
            // If the storage manager does not delete the path as an item photo, it is tried as a
            // card image. A file still present afterwards is deleted directly.
            val isDeleted = photoStorageManager.deletePhoto(photoPath)
            if (!isDeleted) {
                photoStorageManager.deleteSingleCardImage(photoPath)
            }
            val file = File(photoPath)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        } catch (e: Exception) {
            SyncLog.w(TAG, "Failed to delete cached photo: $photoPath - ${e.message}")
        }
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before comparing. The appended separator
     * means only entries strictly inside baseDir match: with base "/data/photos",
     * "/data/photos2/a.jpg" and "/data/photos" itself both give false.
     */
    private fun isWithinDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }
}
