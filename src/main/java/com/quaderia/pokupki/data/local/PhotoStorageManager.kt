/*
 * Copies pictures into fixed folders under the app's files directory and removes them again,
 * returning absolute paths that callers keep. Every write goes through save, which yields null on
 * any failure. Deletes of a caller-given path first check with isInside that the file sits under
 * the matching folder. Folders are created on every access, so nothing needs setting up first.
 */
package com.quaderia.pokupki.data.local

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's own copies of pictures, under its files folder: item photos in photos/, the templates
 * frequent items keep in frequent/, each loyalty card's sides in cards/<cardId>/front|back.<ext>,
 * and the wallpaper in wallpaper/. Server URLs (http(s) or /api/ paths) are never files here and
 * pass through unchanged.
 */
class PhotoStorageManager(private val context: Context) {

    fun getPhotosDir(): File = dir("photos")

    fun getCardDirectory(cardId: Long): File = File(dir("cards"), cardId.toString()).apply { mkdirs() }

    private fun dir(name: String) = File(context.filesDir, name).apply { mkdirs() }

    private fun isRemote(path: String) =
        path.startsWith("http://", true) || path.startsWith("https://", true) || path.startsWith("/api/", true)

    /**
     * Canonical paths resolve .. and links before comparing, and the added separator stops sibling
     * folders from matching: with photos at /f/photos, /f/photos2/a.jpg fails because it does not
     * start with /f/photos/, and so does the folder itself.
     */
    private fun isInside(dir: File, path: String) = File(path).canonicalPath.startsWith(dir.canonicalPath + File.separator)

    /**
     * Opens the source only inside the IO context and overwrites any file already at target.
     */
    private suspend fun save(target: File, input: () -> InputStream?): String? = withContext(Dispatchers.IO) {
        try {
            val stream = input() ?: return@withContext null
            stream.use { source -> target.outputStream().use { source.copyTo(it) } }
            target.absolutePath
        } catch (e: Exception) {
            // Removes a partly written file so a failed copy leaves no broken image; the exception
            // is swallowed and the caller only sees null.
            target.delete()
            null
        }
    }

    private fun newPhoto(dir: File = getPhotosDir(), ext: String = "jpg") = File(dir, "photo_${UUID.randomUUID()}.$ext")

    /**
     * Keeps the source's extension, falling back to jpg when it has none: a.png gives png, shot
     * gives jpg.
     */
    private fun File.ext() = extension.ifBlank { "jpg" }

    /** True only when the path was an item photo and its file is gone. */
    suspend fun deletePhoto(path: String?): Boolean = withContext(Dispatchers.IO) {
        if (path.isNullOrBlank() || !isInside(getPhotosDir(), path)) return@withContext false
        File(path).delete()
    }

    suspend fun deletePhotos(paths: List<String?>) = paths.forEach { deletePhoto(it) }

    suspend fun deleteSingleCardImage(path: String) = withContext(Dispatchers.IO) {
        if (isInside(dir("cards"), path)) File(path).delete()
    }

    suspend fun deleteCardImages(cardId: Long) = withContext(Dispatchers.IO) {
        getCardDirectory(cardId).deleteRecursively()
    }

    /** A new item photo with the same picture, so each item owns its file. */
    suspend fun copyPhoto(path: String?): String? {
        if (path.isNullOrBlank() || isRemote(path)) return path
        // A local path that is not an existing file yields null, while a blank or remote one comes
        // back unchanged.
        val source = File(path).takeIf { it.isFile } ?: return null
        return save(newPhoto(ext = source.ext())) { source.inputStream() }
    }

    /** The item's photo kept for its frequent item, one file per source photo. */
    suspend fun saveFrequentTemplatePhoto(path: String?): String? {
        if (path.isNullOrBlank() || isRemote(path)) return path
        val source = File(path).takeIf { it.isFile } ?: return null
        // Named after the source file, so saving the same photo again overwrites the earlier
        // template instead of adding one.
        return save(File(dir("frequent"), "template_${source.name}")) { source.inputStream() }
    }

    suspend fun deleteFrequentTemplatePhoto(path: String) = withContext(Dispatchers.IO) {
        if (isInside(dir("frequent"), path)) File(path).delete()
    }

    suspend fun saveImageFromUri(uri: Uri): String? = save(newPhoto()) { context.contentResolver.openInputStream(uri) }

    /** Moves a camera shot into the photos folder. */
    suspend fun saveImageToPrivateStorage(file: File): String? =
        save(newPhoto(ext = file.ext())) { file.inputStream() }?.also { file.delete() }

    suspend fun saveCardImage(cardId: Long, isFront: Boolean, source: File): String? {
        val side = if (isFront) "front" else "back"
        val target = File(getCardDirectory(cardId), "$side.${source.ext()}")
        // Copying a file onto itself would truncate it before reading, so a source already in
        // place is returned as is.
        if (source.canonicalPath == target.canonicalPath) return target.absolutePath
        return save(target) { source.inputStream() }
    }

    /** A new name each time, so an image cache never shows the previous wallpaper. */
    suspend fun saveWallpaperImage(uri: Uri): String? {
        // Old files go first, so a failed save leaves no wallpaper at all.
        deleteWallpaperImage()
        return save(File(dir("wallpaper"), "wallpaper_${System.currentTimeMillis()}.jpg")) {
            context.contentResolver.openInputStream(uri)
        }
    }

    suspend fun deleteWallpaperImage() = withContext(Dispatchers.IO) {
        dir("wallpaper").listFiles()?.forEach { it.delete() }
    }
}
