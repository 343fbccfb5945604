/*
 * Renders the body of the two-factor security card from a SecurityUiState held in a Compose State,
 * so it redraws whenever that state changes. The enabled flag picks one of two layouts: a single
 * enable button when two-factor is off, or regenerate and disable buttons plus a change-method
 * link when it is on. Every button only calls a SecurityViewModel open…Dialog method and changes
 * nothing here itself. The class implements the composable ColumnScope function type, so an
 * instance can be passed wherever a Card's content lambda is expected.
 */
package com.quaderia.pokupki.ui.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content showing the two-factor status and the actions available for it.
internal class SecurityCardContent(
    private val viewModel: SecurityViewModel,
    private val state: State<SecurityUiState>
) : @Composable (ColumnScope) -> Unit {
    /**
     * Called from inside a Card with the Card's own ColumnScope, which goes unused here.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Reading state.value during composition subscribes this invoke to the State, so each new
        // SecurityUiState recomposes it. The local shadows the field for the rest of the body.
        val state = state.value
        // The comparison ignores case, so "email" and "Email" also count as the email method. Any
        // other value falls through to the authenticator branches below.
        val isEmailMethod = state.twoFactorMethod.equals("EMAIL", ignoreCase = true)
        // The filled and outlined buttons share this one shape so their corners match. The
        // TextButton keeps its default shape.
        val controlShape = RoundedCornerShape(12.dp)
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The disabled check comes first, so a method of EMAIL left in state while 2FA is
                // off still shows the open lock.
                val icon = when {
                    !state.is2FaEnabled -> Icons.Rounded.LockOpen
                    isEmailMethod -> Icons.Rounded.MarkEmailRead
                    else -> Icons.Rounded.Security
                }
                val tint = if (state.is2FaEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                // contentDescription is null, so screen readers skip the icon and rely on the
                // title text beside it.
                Icon(imageVector = icon, contentDescription = null, tint = tint)
                // weight(1f) gives this column the width left after the icon and the 12dp gap, so
                // long descriptions wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = when {
                            !state.is2FaEnabled -> "2FA выключена"
                            isEmailMethod -> "2FA включена (Код на почту)"
                            else -> "2FA включена (Аутентификатор)"
                        },
                        color = if (state.is2FaEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = when {
                            !state.is2FaEnabled -> "Защитите аккаунт подтверждением входа через приложение или код на почту"
                            // The count is inserted unformatted. For example, a
                            // backupCodesRemaining of 3 reads "Резервных кодов: 3".
                            isEmailMethod -> "Вход подтверждается кодом, отправленным на email. Резервных кодов: ${state.backupCodesRemaining}"
                            else -> "Вход подтверждается кодом из приложения. Резервных кодов: ${state.backupCodesRemaining}"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(
                modifier = Modifier.height(
                    16.dp
                )
            )
            if (!state.is2FaEnabled) {
                // Disabled while isLoading is true, so the dialog cannot be opened again until the
                // loading flag clears.
                Button(
                    onClick = { viewModel.openMethodSelectDialog() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoading,
                    shape = controlShape,
                    content = { Text("Включить 2FA") }
                )
            } else {
                // Both outlined buttons use weight(1f), so they split the row width equally after
                // the 8dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = { viewModel.openRegenerateDialog() },
                        modifier = Modifier.weight(1f),
                        enabled = !state.isLoading,
                        shape = controlShape,
                        content = { Text("Новые коды") }
                    )
                    // The error content color marks this button as the destructive action.
                    OutlinedButton(
                        onClick = { viewModel.openDisableDialog() },
                        modifier = Modifier.weight(1f),
                        enabled = !state.isLoading,
                        shape = controlShape,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        content = { Text("Отключить") }
                    )
                }
                Spacer(
                    modifier = Modifier.height(
                        8.dp
                    )
                )
                // This button has no enabled flag, so it stays tappable while isLoading is true.
                // It opens the same method-select dialog as the enable button.
                TextButton(
                    onClick = { viewModel.openMethodSelectDialog() },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("Сменить способ") }
                )
            }
        }
    }
}
