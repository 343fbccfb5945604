/*
 * Renders the profile screen and runs the avatar-change flow. It collects auth state, profile
 * state and the sync engine's status, picks the user to display, and passes them to ProfileContent
 * inside a Scaffold whose top bar holds back and edit actions. Remembered local flags decide which
 * overlay is visible: the logout confirmation, the avatar options sheet, the camera modal or the
 * crop dialog. A photo path arrives from the gallery picker or the camera, a non-null path opens
 * the crop dialog, and confirming it hands the cropped file to uploadCroppedAvatar. Logout is
 * requested in the dialog, but navigation away waits until profile state reports isLoggedOut.
 */
package com.quaderia.pokupki.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.ui.auth.AuthViewModel
import com.quaderia.pokupki.ui.components.AvatarCropDialog
import com.quaderia.pokupki.ui.components.FloatingCameraModal
import kotlinx.coroutines.launch

/**
 * ProfileScreen showing user info and sync status.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
    onEditProfile: () -> Unit,
    onVerifyEmail: (String) -> Unit,
    onPeopleSearch: () -> Unit = {},
    onFriends: () -> Unit = {},
    onFamily: () -> Unit = {},
    onSecurity: () -> Unit = {},
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both view model flows are collected as Compose state, so any change to auth or profile state
    // recomposes the whole screen.
    val authState by viewModel.authState.collectAsState()
    val profileState by viewModel.profileState.collectAsState()
    // Sync status comes from the application singleton's sync engine rather than from the view
    // model, so the screen also recomposes on every sync status change.
    val syncStatus by PokupkiApp.getInstance().syncEngine.syncStatus.collectAsState()
    var showLogoutDialog by remember { mutableStateOf(false) }
    
    // Avatar update flow states
    var showAvatarOptionsSheet by remember { mutableStateOf(false) }
    // Only one overlay is opened at a time by the handlers below: each sheet action clears
    // showAvatarOptionsSheet before setting the next step.
    var showCameraModal by remember { mutableStateOf(false) }
    // A non-null value here is what opens the crop dialog; both the gallery callback and the
    // camera callback write to it.
    var photoPath by remember { mutableStateOf<String?>(null) }
    // While true, the crop dialog shows saving progress and its dismiss request is ignored.
    var isCropSaving by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when ProfileScreen leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // The picker callback receives null when the user backs out without choosing, and in that case
    // nothing happens.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                // The lambda lets savePickedPhoto set photoPath, which then opens the crop dialog
                // on the next recomposition.
                savePickedPhoto(uri, onHasPhotoPath = { photoPath = it })
            }
        }
    }

    // Keyed on the flag, so the effect restarts only when isLoggedOut changes; onLogout runs once
    // each time it becomes true, not directly from the dialog button.
    LaunchedEffect(profileState.isLoggedOut) {
        if (profileState.isLoggedOut) {
            onLogout()
        }
    }

    // An authenticated user from auth state wins; otherwise profileState.user is shown, which may
    // be null. For example, while auth state is not Authenticated, the profile state's copy is
    // displayed.
    val user = (authState as? AuthState.Authenticated)?.user ?: profileState.user

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    profileTitle()
                },
                navigationIcon = {
                    ProfileBackButton(onNavigateBack = onBack)
                },
                actions = {
                    ProfileEditButton(onNavigateToEditProfile = onEditProfile)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { paddingValues ->
        ProfileContent(
            paddingValues = paddingValues,
            user = user,
            onNavigateToVerifyEmail = onVerifyEmail,
            onShowAvatarOptionsSheet = { showAvatarOptionsSheet = true },
            profileState = profileState,
            onNavigateToFriends = onFriends,
            onNavigateToFamily = onFamily,
            onNavigateToPeopleSearch = onPeopleSearch,
            viewModel = viewModel,
            syncStatus = syncStatus,
            onNavigateToEditProfile = onEditProfile,
            onNavigateToSecurity = onSecurity,
            onShowLogoutDialog = { showLogoutDialog = true }
        )
    }

    if (showLogoutDialog) {
        // Confirming closes the dialog and asks the view model to log out; leaving the screen is
        // left to the isLoggedOut effect above.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    viewModel.logout()
                }) {
                    logoutConfirmText()
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    logoutCancelText()
                }
            },
            icon = {
                logoutIcon()
            },
            title = {
                logoutTitle()
            },
            text = {
                logoutMessage()
            }
        )
    }

    if (showAvatarOptionsSheet) {
        // Dismissing the sheet by swipe or outside tap only clears the flag; no photo action
        // starts.
        ModalBottomSheet(
            onDismissRequest = { showAvatarOptionsSheet = false }
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
                Text(
                    "Фото профиля",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                ListItem(
                    leadingContent = {
                        gallerySheetItemIcon()
                    },
                    headlineContent = {
                        gallerySheetItemHeadline()
                    },
                    modifier = Modifier.clickable {
                        // The sheet is closed before the system picker launches, so after a photo
                        // is chosen only the crop dialog appears.
                        showAvatarOptionsSheet = false
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                )

                ListItem(
                    leadingContent = {
                        cameraSheetItemIcon()
                    },
                    headlineContent = {
                        cameraSheetItemHeadline()
                    },
                    modifier = Modifier.clickable {
                        showAvatarOptionsSheet = false
                        // The camera modal replaces the sheet rather than stacking on top of it.
                        showCameraModal = true
                    }
                )

                // The remove option appears only when the displayed user has a non-blank avatar
                // URL; a null user or an empty or blank URL hides it.
                if (!user?.avatarUrl.isNullOrBlank()) {
                    ListItem(
                        leadingContent = {
                            removePhotoSheetItemIcon()
                        },
                        headlineContent = {
                            removePhotoSheetItemHeadline()
                        },
                        modifier = Modifier.clickable {
                            showAvatarOptionsSheet = false
                            // Removal goes straight to the view model with no confirmation step.
                            viewModel.removeAvatar()
                        }
                    )
                }
            }
        }
    }

    if (showCameraModal) {
        // The front lens is preselected and avatar mode is requested; a captured path closes the
        // modal and feeds the crop dialog.
        FloatingCameraModal(
            onPhotoCaptured = { path ->
                showCameraModal = false
                photoPath = path
            },
            onDismiss = {
                showCameraModal = false
            },
            initialLensFacing = CameraSelector.LENS_FACING_FRONT,
            isAvatarMode = true
        )
    }

    // photoPath is a delegated var, so Kotlin cannot smart-cast it after this check, which is why
    // the argument uses !!.
    if (photoPath != null) {
        AvatarCropDialog(
            photoPath = photoPath!!,
            isSaving = isCropSaving,
            errorMessage = profileState.errorMessage,
            onDismiss = {
                if (!isCropSaving) {
                    // While a save is in progress a dismiss request is ignored, so the dialog
                    // stays open until the upload clears the path or resets the flag.
                    photoPath = null 
                }
            },
            onConfirm = { croppedFile ->
                coroutineScope.launch {
                    // The two lambdas let uploadCroppedAvatar toggle the saving flag and clear
                    // photoPath; any error text from profile state is passed into the dialog via
                    // errorMessage.
                    uploadCroppedAvatar(viewModel, croppedFile, isCropSaving = { isCropSaving = it }, clearPhotoPath = { photoPath = null })
                }
            }
        )
    }
}

// Fixed pieces of the top bar, the logout dialog and the avatar sheet.
private val profileTitle: @Composable () -> Unit = { Text("Профиль", fontWeight = FontWeight.Bold) }
private val logoutConfirmText: @Composable () -> Unit = { Text("Выйти") }
private val logoutCancelText: @Composable () -> Unit = { Text("Отмена") }
private val logoutIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) }
private val logoutTitle: @Composable () -> Unit = { Text("Выход из аккаунта") }
private val logoutMessage: @Composable () -> Unit = {
    Text("Вы уверены, что хотите выйти? Данные аккаунта на этом устройстве будут удалены.")
}
/**
 * The sheet icons have no content description; the headline beside each one names the action.
 */
private val gallerySheetItemIcon: @Composable () -> Unit = { Icon(Icons.Default.PhotoLibrary, contentDescription = null) }
private val gallerySheetItemHeadline: @Composable () -> Unit = { Text("Выбрать из галереи") }
private val cameraSheetItemIcon: @Composable () -> Unit = { Icon(Icons.Default.PhotoCamera, contentDescription = null) }
private val cameraSheetItemHeadline: @Composable () -> Unit = { Text("Сделать фото") }
private val removePhotoSheetItemIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
private val removePhotoSheetItemHeadline: @Composable () -> Unit = { Text("Удалить фото") }
