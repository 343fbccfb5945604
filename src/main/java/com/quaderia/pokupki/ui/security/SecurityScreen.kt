/*
 * Draws the account security screen from SecurityViewModel's state and sends every button and text
 * field to that view model. Which dialog appears is decided only by visibility flags in the state,
 * so the view model drives the flow. That flow is a method choice, then a setup dialog for the
 * chosen method, with backup codes shown whenever the state holds them. Form dialogs share
 * SecurityFormDialog, which locks its confirm button while a request runs. Actions needing a
 * second factor share SecondFactorCodeField. Messages in the state appear once in a snackbar and
 * are then cleared.
 */
package com.quaderia.pokupki.ui.security

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.quaderia.pokupki.data.sync.model.UserSessionDto
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.ui.auth.AuthErrorText
import com.quaderia.pokupki.ui.auth.AuthScaffold
import com.quaderia.pokupki.ui.auth.AuthTextField
import com.quaderia.pokupki.ui.auth.ResendCodeButton
import com.quaderia.pokupki.util.BarcodeGenerator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Account security: two-factor protection (set up, switch method, new backup codes, turn off),
 * password change and the signed-in sessions.
 */
@Composable
fun SecurityScreen(viewModel: SecurityViewModel, onBack: () -> Unit) {
    // Both the State object and its current value are kept. The State object itself is passed on
    // to the first card below, not just this snapshot.
    val stateDelegate = viewModel.uiState.collectAsState()
    val state = stateDelegate.value
    // The host is remembered so it, and any snackbar it is showing, survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // The route hands on no snackbar, so messages show here and are cleared once shown.
    LaunchedEffect(state.errorMessage, state.successMessage) {
        // An error wins over a success message when both are set. With neither set, the effect
        // stops without clearing anything.
        val message = state.errorMessage ?: state.successMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearing happens
        // only after the message was shown. If a new message changes the keys first, this effect
        // is cancelled and the old clear never runs.
        snackbarHostState.showSnackbar(message)
        viewModel.clearMessages()
    }

    AuthScaffold(title = "Безопасность", onBack = onBack, snackbarHostState = snackbarHostState) {
        Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
            // invoke(this) runs the card content with the Card's ColumnScope as receiver.
            SecurityCardContent(viewModel, stateDelegate).invoke(this)
        }
        Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Пароль", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                OutlinedButton(onClick = viewModel::openChangePasswordDialog, modifier = Modifier.fillMaxWidth()) {
                    Text("Сменить пароль")
                }
            }
        }
        Text("Активные сеансы", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Each session gets its own revoke callback bound to its id. All revoke buttons are
        // disabled while a request is loading.
        state.activeSessions.forEach { session ->
            SessionItem(session, enabled = !state.isLoading, onRevoke = { viewModel.revokeSession(session.id) })
        }
        // This appears only with two or more sessions. It opens a confirming dialog rather than
        // ending sessions directly.
        if (state.activeSessions.size > 1) {
            TextButton(onClick = viewModel::openRevokeAllDialog) { Text("Завершить все другие сеансы") }
        }
    }

    // The method dialog has no confirm button, because tapping a method row is the choice itself.
    if (state.isMethodSelectDialogVisible) {
        AlertDialog(
            onDismissRequest = viewModel::dismissMethodSelectDialog,
            title = { Text("Способ подтверждения входа") },
            text = {
                Column {
                    MethodItem("Приложение-аутентификатор", "Код из Google Authenticator, Яндекс Ключа и др.", viewModel::selectTotpMethod)
                    // The e-mail row's description is the user's address, shown empty when the
                    // state has none.
                    MethodItem("Код на почту", state.userEmail.orEmpty(), viewModel::selectEmailOtpMethod)
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = viewModel::dismissMethodSelectDialog) { Text("Отмена") } }
        )
    }

    // This is copied to a local val so the smart cast to non-null holds inside the dialog lambdas
    // below.
    val backupCodes = state.newBackupCodes
    // The setup form and the backup codes never show together. Once codes arrive during setup, the
    // codes dialog replaces the form while isSetupDialogVisible stays true.
    if (state.isSetupDialogVisible && backupCodes == null) {
        SecurityFormDialog("Настройка аутентификатора", "Подтвердить", state, viewModel::confirm2FaSetup, viewModel::dismissSetupDialog) {
            Text("Отсканируйте QR-код или введите ключ в приложении-аутентификаторе, затем введите код из него")
            // The bitmap is keyed on the URL, so it is generated once per setup URL rather than on
            // every recomposition.
            val qr = remember(state.setupQrUrl) {
                // The bitmap is generated at 480 by 480 pixels and drawn at 180 dp. A null URL
                // gives no image at all.
                state.setupQrUrl?.let { BarcodeGenerator.generateBarcodeBitmap(it, BarcodeFormat.QR_CODE, 480, 480) }
            }
            if (qr != null) Image(qr.asImageBitmap(), contentDescription = "QR-код", modifier = Modifier.size(180.dp))
            // The secret is selectable, so it can be copied for manual entry in the app.
            SelectionContainer { Text(state.setupSecret.orEmpty(), fontFamily = FontFamily.Monospace) }
            AuthTextField(state.confirmCodeInput, viewModel::onConfirmCodeChanged, "Код из приложения", KeyboardType.Number)
        }
    } else if (backupCodes != null) {
        // Shown after any way of getting new codes; after TOTP setup, closing also ends the setup.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Резервные коды") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Сохраните их: каждый код подходит для одного входа без второго фактора")
                    // Codes are shown one per line, in the order received, and can be selected for
                    // copying.
                    SelectionContainer { Text(backupCodes.joinToString("\n"), fontFamily = FontFamily.Monospace) }
                }
            },
            confirmButton = {
                TextButton(onClick = if (state.isSetupDialogVisible) viewModel::dismissSetupDialog else viewModel::dismissBackupCodesDialog) {
                    Text("Готово")
                }
            }
        )
    }

    if (state.isEmailOtpSetupDialogVisible) {
        SecurityFormDialog("Подтверждение по почте", "Подтвердить", state, viewModel::confirmEmailOtpSetup, viewModel::dismissEmailOtpSetupDialog) {
            Text("Введите код из письма, отправленного на ${state.emailOtpMaskedEmail.orEmpty()}")
            AuthTextField(state.emailOtpCodeInput, viewModel::onEmailOtpCodeChanged, "Код из письма", KeyboardType.Number)
            ResendCodeButton(state.emailOtpCooldownSeconds, state.isLoading, viewModel::resendSetupEmailOtp)
        }
    }

    if (state.isDisableDialogVisible) {
        // Turning off two-factor protection needs both the current password and a second-factor
        // code.
        SecurityFormDialog("Отключить 2FA", "Отключить", state, viewModel::disable2Fa, viewModel::dismissDisableDialog) {
            AuthTextField(state.disablePasswordInput, viewModel::onDisablePasswordChanged, "Текущий пароль", isPassword = true)
            SecondFactorCodeField(state, viewModel, state.disableCodeInput, viewModel::onDisableCodeChanged)
        }
    }

    if (state.isRegenerateDialogVisible) {
        SecurityFormDialog("Новые резервные коды", "Создать", state, viewModel::regenerateBackupCodes, viewModel::dismissRegenerateDialog) {
            // Creating new codes also needs the current password and a second-factor code.
            Text("Старые резервные коды перестанут действовать")
            AuthTextField(state.regeneratePasswordInput, viewModel::onRegeneratePasswordChanged, "Текущий пароль", isPassword = true)
            SecondFactorCodeField(state, viewModel, state.regenerateCodeInput, viewModel::onRegenerateCodeChanged)
        }
    }

    if (state.isChangePasswordDialogVisible) {
        SecurityFormDialog("Смена пароля", "Сменить", state, viewModel::changePassword, viewModel::dismissChangePasswordDialog) {
            AuthTextField(state.currentPasswordInput, viewModel::onCurrentPasswordChanged, "Текущий пароль", isPassword = true)
            AuthTextField(state.newPasswordInput, viewModel::onNewPasswordChanged, "Новый пароль", isPassword = true)
            AuthTextField(state.confirmPasswordInput, viewModel::onConfirmPasswordChanged, "Повторите новый пароль", isPassword = true)
            // The code field is shown only when two-factor protection is on. Otherwise the change
            // needs just the three password fields.
            if (state.is2FaEnabled) {
                SecondFactorCodeField(state, viewModel, state.changePasswordTwoFactorCode, viewModel::onChangePasswordTwoFactorCodeChanged)
            }
        }
    }

    if (state.isRevokeAllDialogVisible) {
        SecurityFormDialog("Завершить другие сеансы", "Завершить", state, viewModel::revokeAllSessions, viewModel::dismissRevokeAllDialog) {
            AuthTextField(state.revokeAllPasswordInput, viewModel::onRevokeAllPasswordChanged, "Текущий пароль", isPassword = true)
            // The same rule as the password change applies: a second factor is asked for only when
            // two-factor protection is on.
            if (state.is2FaEnabled) {
                SecondFactorCodeField(state, viewModel, state.revokeAllTwoFactorCode, viewModel::onRevokeAllTwoFactorCodeChanged)
            }
        }
    }
}

/** A dialog of fields with the current error under them; the action is locked while loading. */
@Composable
private fun SecurityFormDialog(
    title: String,
    confirmText: String,
    state: SecurityUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Tapping outside, pressing back and tapping Отмена all call onDismiss. Only the confirm
    // button is locked by isLoading.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                content()
                // This shows the shared errorMessage, so an error from any action appears in
                // whichever form is open.
                AuthErrorText(state.errorMessage)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = !state.isLoading) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

/**
 * The second-factor code an action asks for. With codes by e-mail the user first has one sent;
 * a backup code works for either method.
 */
@Composable
private fun SecondFactorCodeField(state: SecurityUiState, viewModel: SecurityViewModel, value: String, onValueChange: (String) -> Unit) {
    // The comparison ignores case, so any casing of EMAIL selects the e-mail wording. Every other
    // method value is worded as an authenticator app.
    val isEmailMethod = state.twoFactorMethod.equals("EMAIL", ignoreCase = true)
    AuthTextField(
        value, onValueChange,
        if (isEmailMethod) "Код из письма или резервный код" else "Код из приложения или резервный код",
        KeyboardType.Number
    )
    if (isEmailMethod) {
        // Before the first request the user sees a plain send button. After it, the resend control
        // with its cooldown replaces it.
        if (state.actionCodeRequested) {
            // Both buttons call the same view model method. actionCodeRequested alone decides
            // which one shows.
            ResendCodeButton(state.actionCodeCooldownSeconds, state.isLoading) { viewModel.requestActionEmailOtp() }
        } else {
            TextButton(onClick = { viewModel.requestActionEmailOtp() }, enabled = !state.isLoading) { Text("Отправить код на почту") }
        }
    }
}

@Composable
private fun MethodItem(title: String, description: String, onClick: () -> Unit) {
    // A transparent container lets the row sit on the dialog's own background. The whole row is
    // the click target.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(description) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * Formats as day, short Russian month name and 24-hour time. The time zone is read once, when this
 * value is created.
 */
private val sessionTimeFormat = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru")).withZone(ZoneId.systemDefault())

@Composable
private fun SessionItem(session: UserSessionDto, enabled: Boolean, onRevoke: () -> Unit) {
    // The server's time is shown as sent when it is not an ISO instant.
    val lastSeen = runCatching { sessionTimeFormat.format(Instant.parse(session.lastSeenAt)) }.getOrDefault(session.lastSeenAt)
    Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        // Platform and IP address are left out when null. The last-seen part is always present,
        // and the parts are joined with middle dots.
        ListItem(
            headlineContent = { Text(session.deviceName) },
            supportingContent = { Text(listOfNotNull(session.platform, session.ipAddress, "был в сети $lastSeen").joinToString(" · ")) },
            leadingContent = { Icon(Icons.Default.Smartphone, contentDescription = null) },
            trailingContent = {
                if (session.isCurrent) {
                    // The current session cannot be ended from this list, so it gets a label
                    // instead of a button.
                    Text("Это устройство", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                } else {
                    TextButton(onClick = onRevoke, enabled = enabled) { Text("Завершить") }
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
    }
}
