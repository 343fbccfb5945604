package com.quaderia.pokupki.ui.navigation

import com.quaderia.pokupki.PokupkiApp

/** Обновляет входящие приглашения из общего репозитория. */
internal suspend fun refreshNotificationInvitations() {
    // Goes through the app-wide instance, so no dependency has to be passed in.
    PokupkiApp.getInstance().sharedListRepository.refreshIncomingInvitations("notification_center")
}
