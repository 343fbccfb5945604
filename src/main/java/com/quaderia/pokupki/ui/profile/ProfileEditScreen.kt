/*
 * Binds the profile fields of AuthViewModel.profileState to the shared auth form widgets. A
 * finished save is reported through onProfileSaved, fired from a LaunchedEffect keyed on
 * successMessage.
 */
package com.quaderia.pokupki.ui.profile

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.quaderia.pokupki.ui.auth.AuthErrorText
import com.quaderia.pokupki.ui.auth.AuthScaffold
import com.quaderia.pokupki.ui.auth.AuthSubmitButton
import com.quaderia.pokupki.ui.auth.AuthTextField
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.UsernameField

/**
 * Edit the display name and the username. The route hands on no back callback, so the arrow goes
 * through the system back.
 */
@Composable
fun ProfileEditScreen(
    viewModel: AuthViewModel,
    onProfileSaved: () -> Unit
) {
    val state by viewModel.profileState.collectAsState()
    // Null when no dispatcher owner is provided, and the back arrow then does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Saving is the only action on this screen that sets successMessage.
    LaunchedEffect(state.successMessage) {
        // The effect reruns only when successMessage changes value, so a given message triggers
        // onProfileSaved once.
        if (state.successMessage != null) onProfileSaved()
    }

    AuthScaffold(title = "Редактировать профиль", onBack = { backDispatcher?.onBackPressed() }) {
        AuthTextField(state.displayNameInput, viewModel::onProfileDisplayNameChanged, "Отображаемое имя")
        // usernameError and usernameAvailable come from profileState, so the field only shows the
        // checks the view model has made on the current input.
        UsernameField(state.usernameInput, viewModel::onProfileUsernameChanged, state.usernameError, state.usernameAvailable)
        AuthErrorText(state.errorMessage)
        // The button receives isLoading from profileState and calls updateProfile with no
        // arguments.
        AuthSubmitButton("Сохранить", state.isLoading, viewModel::updateProfile)
    }
}
