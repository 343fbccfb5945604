package com.quaderia.pokupki.data.updater

import kotlinx.serialization.Serializable

/**
 * Параметры обновления, описанные в манифесте JSON.
 *
 * @property versionCode Номер версии
 * @property versionName Название версии (например, 1.0.2)
 * @property mandatory Признак принудительного обновления
 * @property title Заголовок обновления
 * @property message Текстовое сообщение / описание обновления
 * @property releaseNotes Список изменений (список строк)
 * @property apkUrl Ссылка на .apk файл
 * @property sha256 SHA-256 хеш файла
 * @property sizeBytes Размер файла в байтах
 * @property releaseDate Дата релиза
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    // Если true — обновление обязательное
    val mandatory: Boolean = false,
    val title: String = "Доступно обновление",
    val message: String = "Вышла новая версия приложения Авоська.",
    // Список изменений в новой версии
    val releaseNotes: List<String> = emptyList(),
    // Ссылка на APK файл
    val apkUrl: String,
    // SHA-256 файла APK
    val sha256: String,
    // Размер файла в байтах
    val sizeBytes: Long = 0L,
    val releaseDate: String = ""
)
