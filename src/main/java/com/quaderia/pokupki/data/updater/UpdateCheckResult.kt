package com.quaderia.pokupki.data.updater

/** Результат проверки обновлений */
sealed interface UpdateCheckResult {
    /** Доступно обновление */
    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateCheckResult

    /** Приложение актуально */
    object UpToDate : UpdateCheckResult

    /** Ошибка при проверке */
    data class Error(val message: String) : UpdateCheckResult
}
