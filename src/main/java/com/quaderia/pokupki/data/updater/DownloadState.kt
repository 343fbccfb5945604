package com.quaderia.pokupki.data.updater

import java.io.File

/** Текущее состояние загрузки APK */
sealed interface DownloadState {
    /** Ничего не происходит */
    object Idle : DownloadState

    /** Идёт загрузка */
    data class Downloading(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val percent: Int,
    ) : DownloadState

    /** APK скачан и готов к установке */
    data class Completed(
        val apkFile: File,
        val manifest: UpdateManifest,
    ) : DownloadState

    /** Ошибка загрузки */
    data class Error(val message: String) : DownloadState
}
