/*
 * Holds the security screen's state as one immutable SecurityUiState snapshot in a
 * MutableStateFlow and exposes it read-only to the UI. Each action either stores typed input at
 * once or launches a coroutine in viewModelScope. That coroutine sets isLoading, calls one
 * AuthRepository suspend method and folds its Success, Error or NetworkError result back into the
 * snapshot with copy. Dialog flows follow the order open, type, submit, then dismiss or succeed,
 * and many of those exits call loadSecurityData to refetch the 2FA status and sessions. Two timer
 * jobs count down resend cooldowns for the setup email code and the action code, and the dialog
 * open and close methods cancel and reset them.
 */
package com.quaderia.pokupki.ui.security

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quaderia.pokupki.data.repository.AuthRepository
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.data.sync.AuthApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel для раздела безопасности: 2FA, смена пароля, сброс сессий.
 *
 * @param authRepository Репозиторий аутентификации.
 */
class SecurityViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies its copy to the latest snapshot. A countdown
     * tick and a network result that touch different fields therefore don't overwrite each other.
     */
    private val _uiState = MutableStateFlow(SecurityUiState())
    /**
     * The UI can only read this flow. All writes stay in this class through _uiState.
     */
    val uiState: StateFlow<SecurityUiState> = _uiState.asStateFlow()

    /**
     * Both calls only launch coroutines, so construction doesn't wait on the network. The first
     * status and sessions fetch and the email observer start together.
     */
    init {
        loadSecurityData()
        observeAuthState()
    }

    /**
     * Copies the signed-in user's email and its verification flag into the state.
     * selectEmailOtpMethod needs both values to decide whether email OTP may be set up.
     */
    private fun observeAuthState() {
        viewModelScope.launch {
            // This collect keeps running until viewModelScope is cancelled. States other than
            // Authenticated are ignored, so the email fields keep whatever was last written.
            authRepository.authState.collect { state ->
                if (state is AuthState.Authenticated) {
                    _uiState.update {
                        it.copy(
                            userEmail = state.user.email,
                            isEmailVerified = state.user.emailVerified
                        )
                    }
                }
            }
        }
    }

    /** Загрузка данных безопасности: статус 2FA и сессии. */
    fun loadSecurityData() {
        // The two requests run one after the other in the same coroutine, not in parallel. Both
        // results are merged into a single final update.
        viewModelScope.launch {
            // The spinner turns on and any old error is cleared. successMessage is left alone, so
            // a message set just before a refresh survives it.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            val twoFaResult = authRepository.get2FaStatus()
            val sessionsResult = authRepository.getActiveSessions()

            // These locals start from the current snapshot, so a failed request leaves its part of
            // the state unchanged instead of resetting it. Example: if get2FaStatus fails and
            // getActiveSessions succeeds, is2FaEnabled keeps its old value and only activeSessions
            // is refreshed.
            var is2FaEnabled = _uiState.value.is2FaEnabled
            var backupCodesRemaining = _uiState.value.backupCodesRemaining
            var twoFactorMethod = _uiState.value.twoFactorMethod
            var sessions = _uiState.value.activeSessions
            var errorMsg: String? = null

            when (twoFaResult) {
                is AuthApiResult.Success -> {
                    is2FaEnabled = twoFaResult.data.enabled
                    backupCodesRemaining = twoFaResult.data.backupCodesRemaining
                    twoFactorMethod = twoFaResult.data.method
                }
                is AuthApiResult.Error -> errorMsg = twoFaResult.message
                is AuthApiResult.NetworkError -> errorMsg = twoFaResult.message
            }

            // The 2FA error takes priority because `errorMsg ?:` keeps the first message. If both
            // calls fail, the user sees the 2FA error and the sessions error is dropped.
            when (sessionsResult) {
                is AuthApiResult.Success -> sessions = sessionsResult.data
                is AuthApiResult.Error -> errorMsg = errorMsg ?: sessionsResult.message
                is AuthApiResult.NetworkError -> errorMsg = errorMsg ?: sessionsResult.message
            }

            // One update writes every merged value and clears isLoading, so the UI never shows
            // half of a refresh.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    is2FaEnabled = is2FaEnabled,
                    twoFactorMethod = twoFactorMethod,
                    backupCodesRemaining = backupCodesRemaining,
                    activeSessions = sessions,
                    errorMessage = errorMsg
                )
            }
        }
    }

    /** Открыть диалог выбора метода двухфакторной аутентификации. */
    fun openMethodSelectDialog() {
        // Opening the chooser clears any old error so it doesn't appear over the new dialog.
        _uiState.update {
            it.copy(
                isMethodSelectDialogVisible = true,
                errorMessage = null
            )
        }
    }

    /** Закрыть диалог выбора метода. */
    fun dismissMethodSelectDialog() {
        // Only hides the chooser. Errors and inputs stay as they are.
        _uiState.update {
            it.copy(
                isMethodSelectDialogVisible = false
            )
        }
    }

    /** Выбрать метод TOTP. */
    fun selectTotpMethod() {
        // The TOTP path has no email precondition. The chooser closes before start2FaSetup
        // switches the loading state on.
        dismissMethodSelectDialog()
        start2FaSetup()
    }

    /** Выбрать метод Email OTP. */
    fun selectEmailOtpMethod() {
        // Taps are ignored while any request is in flight, which prevents a second setup call.
        if (_uiState.value.isLoading) return

        val userEmail = _uiState.value.userEmail
        val emailVerified = _uiState.value.isEmailVerified

        // Both fields are written only by observeAuthState. Until an Authenticated state arrives
        // they hold SecurityUiState's defaults. A missing, blank or unverified address closes the
        // chooser and shows the error on the main screen, and no request is sent.
        if (userEmail.isNullOrBlank() || !emailVerified) {
            _uiState.update {
                it.copy(
                    errorMessage = "Для включения подтверждения по почте подтвердите ваш email в профиле",
                    isMethodSelectDialogVisible = false
                )
            }
            return
        }

        dismissMethodSelectDialog()
        startEmailOtpSetup()
    }

    /** Начать настройку 2FA. */
    fun start2FaSetup() {
        // Asks the server for a new TOTP secret. On success the setup dialog opens with the
        // secret, the QR URL and an empty code field. newBackupCodes is cleared so an older
        // backup-codes result isn't shown alongside it.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            // Error and NetworkError are handled the same way here. The raw server message is
            // shown, not the text from getUserFriendlyErrorMessage.
            when (val result = authRepository.setup2Fa()) {
                is AuthApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            isSetupDialogVisible = true,
                            setupSecret = result.data.secret,
                            setupQrUrl = result.data.qrCodeUrl,
                            confirmCodeInput = "",
                            newBackupCodes = null
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Обновить поле ввода кода подтверждения 2FA. */
    fun onConfirmCodeChanged(code: String) {
        // Input longer than 6 characters is rejected outright and the field keeps its previous
        // value. Example: pasting "1234567" changes nothing. Non-digits are not filtered here,
        // unlike onEmailOtpCodeChanged.
        if (code.length <= 6) {
            _uiState.update { it.copy(confirmCodeInput = code, errorMessage = null) }
        }
    }

    /** Подтвердить настройку 2FA. */
    fun confirm2FaSetup() {
        // The code is trimmed before the length check, so " 123456 " is sent as "123456". "12345"
        // shows an error without any network call.
        val code = _uiState.value.confirmCodeInput.trim()
        if (code.length != 6) {
            _uiState.update {
                it.copy(
                    errorMessage = "Введите 6-значный код подтверждения"
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.confirm2Fa(code)) {
                is AuthApiResult.Success -> {
                    // Success marks TOTP as enabled locally without a refetch. The remaining-codes
                    // count equals the number of codes returned, so 10 codes give
                    // backupCodesRemaining = 10. The setup dialog flag is not changed here;
                    // dismissSetupDialog closes it and reloads.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            is2FaEnabled = true,
                            twoFactorMethod = "TOTP",
                            backupCodesRemaining = result.data.backupCodes.size,
                            newBackupCodes = result.data.backupCodes,
                            successMessage = "Двухфакторная аутентификация (TOTP) успешно активирована"
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Закрыть диалог настройки 2FA. */
    fun dismissSetupDialog() {
        // Clears the secret, the QR URL, the typed code and the shown backup codes from the state
        // when the dialog closes.
        _uiState.update {
            it.copy(
                isSetupDialogVisible = false,
                setupSecret = null,
                setupQrUrl = null,
                confirmCodeInput = "",
                newBackupCodes = null
            )
        }
        // Перезагружаем статус, чтобы получить актуальные данные
        loadSecurityData()
    }

    /** Начать настройку Email OTP 2FA. */
    fun startEmailOtpSetup() {
        // This guard also stops a second tap from sending a second setup email while the first is
        // still pending.
        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null
                )
            }

            // On success the server returns a challenge token and a masked email. The token stays
            // in the state until confirmEmailOtpSetup sends it back with the code.
            when (val result = authRepository.setupEmailOtp()) {
                is AuthApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isEmailOtpSetupDialogVisible = true,
                            emailOtpChallengeToken = result.data.challengeToken,
                            emailOtpMaskedEmail = result.data.maskedEmail,
                            emailOtpCodeInput = "",
                            errorMessage = null
                        )
                    }
                    // The 60-second resend cooldown starts only after a successful send. A failed
                    // send leaves the cooldown as it was.
                    startEmailOtpCooldown(60)
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = getUserFriendlyErrorMessage(result.code, result.message)
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Обновить поле ввода кода подтверждения Email OTP. */
    fun onEmailOtpCodeChanged(code: String) {
        // Keeps only digits and then at most six of them. Example: "12-34 567" becomes "123456".
        // Typing also clears the current error.
        val sanitized = code.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(emailOtpCodeInput = sanitized, errorMessage = null) }
    }

    /** Подтвердить настройку Email OTP 2FA. */
    fun confirmEmailOtpSetup() {
        // The guard prevents a double submit while a confirmation is pending. A code that isn't
        // exactly 6 characters stops before the network.
        if (_uiState.value.isLoading) return
        val code = _uiState.value.emailOtpCodeInput.trim()
        if (code.length != 6) {
            _uiState.update {
                it.copy(
                    errorMessage = "Введите 6-значный проверочный код"
                )
            }
            return
        }

        // The token is read when the user taps, before the coroutine starts. Whatever value is
        // there, including null, is passed to confirmEmailOtp unchanged.
        val challengeToken = _uiState.value.emailOtpChallengeToken
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.confirmEmailOtp(code, challengeToken)) {
                is AuthApiResult.Success -> {
                    // On success the countdown job is stopped because the setup dialog closes in
                    // the same update.
                    emailOtpTimerJob?.cancel()
                    // Enables EMAIL as the method and stores the returned backup codes. It also
                    // drops the challenge token and the typed code so they can't be reused from
                    // the state.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isEmailOtpSetupDialogVisible = false,
                            is2FaEnabled = true,
                            twoFactorMethod = "EMAIL",
                            backupCodesRemaining = result.data.backupCodes.size,
                            newBackupCodes = result.data.backupCodes,
                            emailOtpChallengeToken = null,
                            emailOtpCodeInput = "",
                            successMessage = "Подтверждение по почте успешно активировано"
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = getUserFriendlyErrorMessage(result.code, result.message)
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Переотправить проверочный код при настройке Email OTP. */
    fun resendSetupEmailOtp() {
        // A resend is refused while loading or while the cooldown is above zero, so it can run at
        // most once per countdown.
        if (_uiState.value.isLoading || _uiState.value.emailOtpCooldownSeconds > 0) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.resendSetupEmailOtp()) {
                is AuthApiResult.Success -> {
                    // The new challenge token replaces the old one, so a later confirm uses the
                    // token from the newest email. The code field is emptied.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            emailOtpChallengeToken = result.data.challengeToken,
                            emailOtpMaskedEmail = result.data.maskedEmail,
                            emailOtpCodeInput = "",
                            successMessage = "Новый проверочный код отправлен на почту"
                        )
                    }
                    // Restarts the 60-second countdown. startEmailOtpCooldown cancels the previous
                    // job first.
                    startEmailOtpCooldown(60)
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = getUserFriendlyErrorMessage(result.code, result.message)
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Закрыть диалог настройки Email OTP 2FA. */
    fun dismissEmailOtpSetupDialog() {
        // The job is cancelled before the seconds are set to 0, so no later tick from that job
        // writes a non-zero value over the reset.
        emailOtpTimerJob?.cancel()
        _uiState.update {
            it.copy(
                isEmailOtpSetupDialogVisible = false,
                emailOtpChallengeToken = null,
                emailOtpMaskedEmail = null,
                emailOtpCodeInput = "",
                emailOtpCooldownSeconds = 0
            )
        }
        // Reloads the status because the dialog may close without setup having finished.
        loadSecurityData()
    }

    /**
     * Refers to the running setup-email countdown so it can be cancelled. It stays null until the
     * first successful send.
     */
    private var emailOtpTimerJob: Job? = null

    /** Обратный отсчёт до возможности повторной отправки кода настройки Email OTP. */
    private fun startEmailOtpCooldown(seconds: Int = 60) {
        // Any earlier countdown is cancelled so two jobs never decrement the same field. The start
        // value is written at once, which blocks resends from that moment on.
        emailOtpTimerJob?.cancel()
        _uiState.update { it.copy(emailOtpCooldownSeconds = seconds) }
        emailOtpTimerJob = viewModelScope.launch {
            // Tick i (counting from 0) writes seconds - 1 - i after a one-second delay. With 60
            // the value reads 59 after the first second and 0 after the sixtieth.
            repeat(seconds) { i ->
                delay(1000)
                _uiState.update { it.copy(emailOtpCooldownSeconds = seconds - 1 - i) }
            }
            // Writes 0 again after the loop. For seconds of 0 or less the loop runs no times, and
            // this line still leaves the field at 0.
            _uiState.update { it.copy(emailOtpCooldownSeconds = 0) }
        }
    }

    /** Запросить код подтверждения для операций с 2FA. */
    fun requestActionEmailOtp(action: String = "") {
        // Requests are blocked while loading or during the 60 s cooldown. actionCodeRequested stays
        // true until resetActionCodeState.
        if (_uiState.value.isLoading || _uiState.value.actionCodeCooldownSeconds > 0) return

        // Runs under the same isLoading flag as every other request, so it can't overlap them.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.sendActionEmailOtp()) {
                is AuthApiResult.Success -> {
                    // actionCodeRequested becomes true here and is cleared only by
                    // resetActionCodeState.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            successMessage = "Код подтверждения отправлен на вашу почту",
                            actionCodeRequested = true
                        )
                    }
                    // Starts the 60-second action-code cooldown that the guard above checks.
                    startActionCodeCooldown(60)
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = getUserFriendlyErrorMessage(result.code, result.message)
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /**
     * Refers to the running action-code countdown so resetActionCodeState can cancel it. It stays
     * null until the first successful send.
     */
    private var actionCodeTimerJob: Job? = null

    /** Обратный отсчёт до возможности повторного запроса кода подтверждения. */
    private fun startActionCodeCooldown(seconds: Int = 60) {
        // Works the same way as startEmailOtpCooldown but on actionCodeCooldownSeconds. It cancels
        // the old job, sets the start value, ticks down once per second and ends at 0.
        actionCodeTimerJob?.cancel()
        _uiState.update { it.copy(actionCodeCooldownSeconds = seconds) }
        actionCodeTimerJob = viewModelScope.launch {
            // Example with seconds = 60: after the first delay the field holds 59, and after the
            // last delay it holds 0.
            repeat(seconds) { i ->
                delay(1000)
                _uiState.update { it.copy(actionCodeCooldownSeconds = seconds - 1 - i) }
            }
            _uiState.update { it.copy(actionCodeCooldownSeconds = 0) }
        }
    }

    /** Сбросить состояние кода подтверждения. */
    fun resetActionCodeState() {
        // Stops the countdown and clears the requested flag. Every confirmation dialog calls this
        // when it opens or closes and after a successful submit, so one dialog's cooldown doesn't
        // carry into the next.
        actionCodeTimerJob?.cancel()
        _uiState.update {
            it.copy(
                actionCodeCooldownSeconds = 0,
                actionCodeRequested = false
            )
        }
    }

    /** Открыть диалог отключения 2FA. */
    fun openDisableDialog() {
        // Each open starts with a fresh action-code state, empty password and code fields, and no
        // error.
        resetActionCodeState()
        _uiState.update {
            it.copy(
                isDisableDialogVisible = true,
                disablePasswordInput = "",
                disableCodeInput = "",
                errorMessage = null
            )
        }
    }

    /** Обновить поле пароля для отключения 2FA. */
    fun onDisablePasswordChanged(password: String) {
        // The raw value is stored without any filtering. disable2Fa validates it on submit.
        _uiState.update { it.copy(disablePasswordInput = password) }
    }

    /** Обновить поле кода для отключения 2FA. */
    fun onDisableCodeChanged(code: String) {
        // The raw value is stored here as well. It is trimmed only when disable2Fa submits.
        _uiState.update { it.copy(disableCodeInput = code) }
    }

    /** Отключить 2FA. */
    fun disable2Fa() {
        // The password is used as typed and only the code is trimmed. Both are required here,
        // unlike regenerateBackupCodes, where the code is optional.
        val password = _uiState.value.disablePasswordInput
        val code = _uiState.value.disableCodeInput.trim()

        if (password.isBlank() || code.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Заполните все поля"
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.disable2Fa(password, code)) {
                is AuthApiResult.Success -> {
                    // Success clears the action-code state, then turns 2FA off locally and closes
                    // the dialog.
                    resetActionCodeState()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            is2FaEnabled = false,
                            twoFactorMethod = null,
                            backupCodesRemaining = 0,
                            isDisableDialogVisible = false,
                            successMessage = "2FA успешно отключена"
                        )
                    }
                    // Refetches so the state matches the server after the change. loadSecurityData
                    // turns isLoading on again, and successMessage survives the refresh.
                    loadSecurityData()
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Закрыть диалог отключения 2FA. */
    fun dismissDisableDialog() {
        resetActionCodeState()
        // Only hides the dialog. The typed fields are cleared the next time the dialog opens.
        _uiState.update { it.copy(isDisableDialogVisible = false) }
    }

    /** Открыть диалог повторной генерации резервных кодов. */
    fun openRegenerateDialog() {
        // Each open starts with a fresh action-code state, empty fields and no error.
        resetActionCodeState()
        _uiState.update {
            it.copy(
                isRegenerateDialogVisible = true,
                regeneratePasswordInput = "",
                regenerateCodeInput = "",
                errorMessage = null
            )
        }
    }

    /** Обновить поле пароля для регенерации кодов. */
    fun onRegeneratePasswordChanged(password: String) {
        // The raw value is stored here. regenerateBackupCodes checks it on submit.
        _uiState.update { it.copy(regeneratePasswordInput = password) }
    }

    /** Обновить поле кода для регенерации кодов. */
    fun onRegenerateCodeChanged(code: String) {
        // The raw value is stored here. It is trimmed and blank-checked on submit.
        _uiState.update { it.copy(regenerateCodeInput = code) }
    }

    /** Сгенерировать новые резервные коды. */
    fun regenerateBackupCodes() {
        val password = _uiState.value.regeneratePasswordInput
        // The code is optional. A blank or whitespace-only entry becomes null and is sent as null.
        val code = _uiState.value.regenerateCodeInput.trim().ifBlank { null }

        if (password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Введите текущий пароль") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.regenerateBackupCodes(password, code)) {
                is AuthApiResult.Success -> {
                    // The remaining count is the number of new codes, and the codes stay in
                    // newBackupCodes to be shown until they are dismissed.
                    resetActionCodeState()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRegenerateDialogVisible = false,
                            backupCodesRemaining = result.data.size,
                            successMessage = "Сгенерированы новые резервные коды",
                            newBackupCodes = result.data
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Закрыть диалог регенерации кодов. */
    fun dismissRegenerateDialog() {
        resetActionCodeState()
        _uiState.update { it.copy(isRegenerateDialogVisible = false) }
    }

    /** Закрыть диалог с сгенерированными кодами. */
    fun dismissBackupCodesDialog() {
        // Clears the codes from whichever flow set them: TOTP confirm, email OTP confirm or
        // regeneration.
        _uiState.update {
            it.copy(
                newBackupCodes = null
            )
        }
    }

    /** Открыть диалог смены пароля. */
    fun openChangePasswordDialog() {
        // Each open starts with a fresh action-code state and clears all four inputs along with
        // any error.
        resetActionCodeState()
        _uiState.update {
            it.copy(
                isChangePasswordDialogVisible = true,
                currentPasswordInput = "",
                newPasswordInput = "",
                confirmPasswordInput = "",
                changePasswordTwoFactorCode = "",
                errorMessage = null
            )
        }
    }

    /** Обновить поле текущего пароля. */
    fun onCurrentPasswordChanged(password: String) {
        // Stores the raw value. changePassword validates it on submit.
        _uiState.update { it.copy(currentPasswordInput = password) }
    }

    /** Обновить поле нового пароля. */
    fun onNewPasswordChanged(password: String) {
        // Stores the raw value. changePassword checks its length and match on submit.
        _uiState.update { it.copy(newPasswordInput = password) }
    }

    /** Обновить поле подтверждения пароля. */
    fun onConfirmPasswordChanged(password: String) {
        // Stores the raw value. changePassword compares it with the new password on submit.
        _uiState.update { it.copy(confirmPasswordInput = password) }
    }

    /** Обновить поле кода 2FA для смены пароля. */
    fun onChangePasswordTwoFactorCodeChanged(code: String) {
        // Stores the raw value. It is trimmed and blank-checked on submit.
        _uiState.update { it.copy(changePasswordTwoFactorCode = code) }
    }

    /** Сменить пароль. */
    fun changePassword() {
        // The three passwords are used as typed, without trimming. Only the 2FA code is trimmed,
        // and it becomes null when blank.
        val currentPassword = _uiState.value.currentPasswordInput
        val newPassword = _uiState.value.newPasswordInput
        val confirmPassword = _uiState.value.confirmPasswordInput
        val totpCode = _uiState.value.changePasswordTwoFactorCode.trim().ifBlank { null }

        // The checks run in order: required fields, then match, then length, then the 2FA code.
        // Only the first failing check shows its message. Example: "abc12345" against "abc1234"
        // reports the mismatch, not the length.
        if (currentPassword.isBlank() || newPassword.isBlank() || confirmPassword.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Заполните все обязательные поля"
                )
            }
            return
        }

        if (newPassword != confirmPassword) {
            _uiState.update {
                it.copy(
                    errorMessage = "Новые пароли не совпадают"
                )
            }
            return
        }

        // length counts UTF-16 chars, so "passw0rd" (8) passes and "pass123" (7) fails.
        if (newPassword.length < 8) {
            _uiState.update {
                it.copy(
                    errorMessage = "Длина пароля должна быть не менее 8 символов"
                )
            }
            return
        }

        // Если 2FA включена, требуем код
        if (_uiState.value.is2FaEnabled) {
            // Whether a code is required depends on is2FaEnabled as last loaded. With 2FA off, a
            // blank code is sent as null.
            if (totpCode.isNullOrBlank()) {
                _uiState.update {
                    it.copy(
                        errorMessage = "Введите код подтверждения для смены пароля"
                    )
                }
                return
            }
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.changePassword(currentPassword, newPassword, totpCode)) {
                is AuthApiResult.Success -> {
                    resetActionCodeState()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isChangePasswordDialogVisible = false,
                            successMessage = "Пароль успешно изменен. Остальные сеансы завершены."
                        )
                    }
                    // Refetches so that activeSessions reflects the server after the password
                    // change.
                    loadSecurityData()
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Закрыть диалог смены пароля. */
    fun dismissChangePasswordDialog() {
        resetActionCodeState()
        _uiState.update {
            it.copy(
                isChangePasswordDialogVisible = false
            )
        }
    }

    /** Завершить конкретную сессию. */
    fun revokeSession(sessionId: String) {
        // Revokes the given session with no confirmation dialog. On success the list is refetched
        // so the revoked entry drops out.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.revokeSession(sessionId)) {
                is AuthApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            successMessage = "Сеанс успешно завершен"
                        )
                    }
                    loadSecurityData()
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Открыть диалог завершения всех сеансов. */
    fun openRevokeAllDialog() {
        // Each open starts with a fresh action-code state, empty password and code fields, and no
        // error.
        resetActionCodeState()
        _uiState.update {
            it.copy(
                isRevokeAllDialogVisible = true,
                revokeAllPasswordInput = "",
                revokeAllTwoFactorCode = "",
                errorMessage = null
            )
        }
    }

    /** Обновить пароль для revoke all. */
    fun onRevokeAllPasswordChanged(password: String) {
        // Stores the raw value. revokeAllSessions checks it on submit.
        _uiState.update { it.copy(revokeAllPasswordInput = password) }
    }

    /** Обновить код 2FA для revoke all. */
    fun onRevokeAllTwoFactorCodeChanged(code: String) {
        // Stores the raw value. It is trimmed and blank-checked on submit.
        _uiState.update { it.copy(revokeAllTwoFactorCode = code) }
    }

    /** Завершить все остальные сеансы. */
    fun revokeAllSessions() {
        // As in changePassword, the password is used as typed and a blank code becomes null.
        val password = _uiState.value.revokeAllPasswordInput
        val totpCode = _uiState.value.revokeAllTwoFactorCode.trim().ifBlank { null }

        if (password.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Введите пароль для подтверждения"
                )
            }
            return
        }

        // A code is required only when 2FA is enabled in the current state. Otherwise null is
        // passed to the repository.
        if (_uiState.value.is2FaEnabled && totpCode.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Введите код подтверждения"
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            when (val result = authRepository.revokeAllSessions(password, totpCode)) {
                is AuthApiResult.Success -> {
                    resetActionCodeState()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRevokeAllDialogVisible = false,
                            successMessage = "Все сторонние сеансы завершены"
                        )
                    }
                    // Refetches so that activeSessions reflects the server after the other
                    // sessions are revoked.
                    loadSecurityData()
                }
                is AuthApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
                is AuthApiResult.NetworkError -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /** Закрыть диалог завершения всех сеансов. */
    fun dismissRevokeAllDialog() {
        resetActionCodeState()
        // Only hides the dialog. The typed fields are cleared the next time the dialog opens.
        _uiState.update {
            it.copy(
                isRevokeAllDialogVisible = false
            )
        }
    }

    /**
     * Преобразовать код ошибки / технической ошибки сервера в понятное пользователю сообщение.
     */
    private fun getUserFriendlyErrorMessage(code: String?, message: String?): String {
        // This text is shared by the code lookup and the message fallback so both give the same
        // wording for an expired code.
        val expiredMessage =
            "Срок действия кода истёк. Запросите новый код."
        // Known codes are matched exactly first. A null or unknown code falls through to the
        // message check. INVALID_PASSWORD is recognised only here, not in the message text.
        when (code) {
            "INVALID_CODE" -> return "Неверный проверочный код. " +
                "Проверьте актуальность письма и попробуйте снова."
            "EXPIRED" -> return expiredMessage
            "CHALLENGE_BURNED" -> return "Превышено количество попыток. " +
                "Запросите новый проверочный код."
            "RATE_LIMITED" -> return "Слишком много запросов. Подождите минуту перед повторной попыткой."
            "INVALID_PASSWORD" -> return "Неверный текущий пароль."
        }
        // A null message becomes "" and surrounding whitespace is removed before matching.
        val raw = message?.trim().orEmpty()
        // The checks are case-insensitive substring tests in a fixed order, so a message that
        // contains both INVALID_CODE and EXPIRED yields the invalid-code text. RATE_LIMITED found
        // in the message gives a shorter sentence than the same code does.
        return when {
            raw.contains("INVALID_CODE", ignoreCase = true) ->
                "Неверный проверочный код. Проверьте актуальность письма и попробуйте снова."
            raw.contains("EXPIRED", ignoreCase = true) -> expiredMessage
            raw.contains("CHALLENGE_BURNED", ignoreCase = true) -> "Превышено количество попыток. " +
                "Запросите новый проверочный код."
            raw.contains("RATE_LIMITED", ignoreCase = true) ->
                "Слишком много запросов. Подождите минуту."
            // Any other non-blank message is shown as sent, trimmed. A blank or null message gets
            // the generic text.
            raw.isNotBlank() -> raw
            else -> "Произошла ошибка. Попробуйте снова."
        }
    }

    /** Очистить сообщения уведомлений. */
    fun clearMessages() {
        // successMessage is set by many actions but cleared only here. Each message therefore
        // stays in the state until this runs, or until a later action replaces it.
        _uiState.update {
            it.copy(
                errorMessage = null,
                successMessage = null
            )
        }
    }

    companion object {
        /**
         * Builds a factory that passes the given repository into each new SecurityViewModel.
         */
        fun provideFactory(
            authRepository: AuthRepository
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast to T is unchecked because modelClass is never inspected. The factory
            // returns a SecurityViewModel for any class it is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SecurityViewModel(authRepository) as T
        }
    }
}
