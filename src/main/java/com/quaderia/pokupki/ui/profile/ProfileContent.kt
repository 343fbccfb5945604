/*
 * Lays out the profile body in one scrolling column from data and callbacks passed in by the
 * caller, keeping no state of its own. User fields come from UserDto, the avatar spinner and
 * message line from ProfileUiState, and the sync card gets both syncStatus and the AuthViewModel.
 * Navigation and dialogs are only requested through callbacks, so the caller decides what each tap
 * does.
 */
package com.quaderia.pokupki.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pokupki.data.sync.SyncStatus
import com.quaderia.pokupki.data.sync.model.UserDto
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.theme.pillShape
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.auth.ProfileUiState
import com.quaderia.pokupki.ui.components.UserAvatar

/**
 * Body of the profile screen: the user with avatar and e-mail status, cloud sync, friends and
 * family, the security link and logging out. With no user (just signed out) only a note shows.
 */
@Composable
internal fun ProfileContent(
    paddingValues: PaddingValues,
    user: UserDto?,
    onNavigateToVerifyEmail: (String) -> Unit,
    onShowAvatarOptionsSheet: () -> Unit,
    profileState: ProfileUiState,
    onNavigateToFriends: () -> Unit,
    onNavigateToFamily: () -> Unit,
    onNavigateToPeopleSearch: () -> Unit,
    viewModel: AuthViewModel,
    syncStatus: SyncStatus,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToSecurity: () -> Unit,
    onShowLogoutDialog: () -> Unit
) {
    // The Scaffold padding is applied before verticalScroll, so it insets the scrolling viewport.
    // The later 16dp/8dp padding belongs to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // return@Column ends the column's content lambda, so with no user nothing below the note
        // is composed.
        if (user == null) {
            Text("Вы не вошли в аккаунт", style = MaterialTheme.typography.bodyLarge)
            return@Column
        }

        // The avatar opens the photo options; the spinner covers it while a change is saved.
        Box(contentAlignment = Alignment.Center) {
            // The avatar is 96dp with 36sp text, and tapping it only asks the caller to show the
            // avatar options sheet.
            UserAvatar(
                userId = user.id,
                displayName = user.displayName,
                username = user.username,
                size = 96.dp,
                textSize = 36.sp,
                contentDescription = "Фото профиля",
                avatarUrl = user.avatarUrl,
                onClick = onShowAvatarOptionsSheet
            )
            // The Box centres the spinner over the avatar while profileState.isLoading is true.
            if (profileState.isLoading) CircularProgressIndicator()
        }
        Text(user.displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The @ is added here at display time, in front of the stored username.
        Text("@${user.username}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(user.email, style = MaterialTheme.typography.bodyMedium)
        // Only an unverified address is tappable: it leads to entering the code.
        Surface(
            onClick = { onNavigateToVerifyEmail(user.email) },
            enabled = !user.emailVerified,
            shape = pillShape,
            color = if (user.emailVerified) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
        ) {
            // The pill's colour follows the same flag as its enabled state: primaryContainer when
            // verified, errorContainer when not.
            EmailVerificationStatus(isVerified = user.emailVerified)
        }
        // Below this button one message line may appear. It shows the error if set, otherwise the
        // success message, coloured error or primary to match. With neither set, nothing is drawn.
        TextButton(onClick = onNavigateToEditProfile) { Text("Редактировать профиль") }
        (profileState.errorMessage ?: profileState.successMessage)?.let { message ->
            Text(
                message,
                color = if (profileState.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The sync card receives the view model as well as the status, so its actions go straight
        // to AuthViewModel.
        Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
            ProfileSyncCardContent(syncStatus = syncStatus, viewModel = viewModel)
        }
        Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
            // with() supplies the content object as the receiver of its operator, while the Card's
            // content lambda supplies the ColumnScope that the extension needs.
            with(ProfileFriendsAndFamilyContent(onNavigateToFriends, onNavigateToFamily, onNavigateToPeopleSearch)) { invoke() }
        }
        Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
            // clickable comes before padding, so the tappable area includes the row's 8dp margin.
            // The transparent container keeps the card colour.
            ListItem(
                headlineContent = { Text("Безопасность") },
                modifier = Modifier.clickable(onClick = onNavigateToSecurity).padding(8.dp),
                supportingContent = { Text("Пароль, двухфакторная защита, сеансы") },
                leadingContent = { Icon(Icons.Default.Security, contentDescription = null) },
                trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = "Перейти") },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }

        // Tapping asks the caller to show a logout dialog rather than signing out here. The error
        // content colour marks the button as destructive.
        OutlinedButton(
            onClick = onShowLogoutDialog,
            modifier = Modifier.fillMaxWidth(),
            shape = pillShape,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            // Icon, an 8dp gap and the label are laid out in the button's row.
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Выйти из аккаунта")
        }
    }
}
