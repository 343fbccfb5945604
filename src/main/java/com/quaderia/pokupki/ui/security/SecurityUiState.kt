/*
 * Holds one immutable snapshot of everything the security screen shows: 2FA and email status,
 * active sessions, alert messages, and the visibility and typed input of each dialog flow (method
 * choice, TOTP setup, email OTP setup, disabling 2FA, regenerating backup codes, password change,
 * revoking all sessions). As a data class it is changed with copy, which rebuilds the whole
 * snapshot with only the named fields replaced.
 */
package com.quaderia.pokupki.ui.security

import com.quaderia.pokupki.data.sync.model.UserSessionDto

/**
 * Each field has a default, so SecurityUiState() starts with loading off, 2FA off, no alerts,
 * every dialog hidden, all inputs empty, every nullable value null, and all counters and cooldowns
 * at 0.
 */
data class SecurityUiState(
    val isLoading: Boolean = false,
    
    // Status info
    val is2FaEnabled: Boolean = false,
    val twoFactorMethod: String? = null,
    val userEmail: String? = null,
    val isEmailVerified: Boolean = false,
    val backupCodesRemaining: Int = 0,
    val activeSessions: List<UserSessionDto> = emptyList(),
    
    // Alerts
    val errorMessage: String? = null,
    val successMessage: String? = null,
    
    // Dialog & Setup flows
    val isMethodSelectDialogVisible: Boolean = false,
    
    // TOTP Setup Dialog state
    val isSetupDialogVisible: Boolean = false,
    val setupSecret: String? = null,
    val setupQrUrl: String? = null,
    val confirmCodeInput: String = "",
    val newBackupCodes: List<String>? = null,
    
    // Email OTP Setup Dialog state
    val isEmailOtpSetupDialogVisible: Boolean = false,
    val emailOtpMaskedEmail: String? = null,
    val emailOtpChallengeToken: String? = null,
    val emailOtpCodeInput: String = "",
    val emailOtpCooldownSeconds: Int = 0,
    
    // Action confirm request state
    val actionCodeRequested: Boolean = false,
    val actionCodeCooldownSeconds: Int = 0,
    
    // Disable 2FA
    val isDisableDialogVisible: Boolean = false,
    val disablePasswordInput: String = "",
    val disableCodeInput: String = "",
    
    // Regenerate backup codes
    val isRegenerateDialogVisible: Boolean = false,
    val regeneratePasswordInput: String = "",
    val regenerateCodeInput: String = "",
    
    // Change Password Form
    val isChangePasswordDialogVisible: Boolean = false,
    val currentPasswordInput: String = "",
    val newPasswordInput: String = "",
    val confirmPasswordInput: String = "",
    val changePasswordTwoFactorCode: String = "",
    
    // Revoke All Sessions Form
    val isRevokeAllDialogVisible: Boolean = false,
    val revokeAllPasswordInput: String = "",
    val revokeAllTwoFactorCode: String = ""
)
