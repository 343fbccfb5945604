/*
 * Holds the UI state of the sign-in, registration, email-verification, password-recovery and
 * profile screens as separate StateFlows and turns user actions into calls on AuthRepository. Each
 * screen follows the same path: input callbacks copy text into its state and clear the error, then
 * an action method validates locally and launches a coroutine in viewModelScope. That coroutine
 * sets isLoading, awaits the repository result and maps Success, Error or NetworkError onto the
 * state. The repository's authState is collected from init to keep the profile user and its input
 * fields in step with the session. Three cancellable jobs drive two one-second countdowns and a
 * debounced username check, and a successful registration hands its email over to the verification
 * screen.
 */
package com.quaderia.pokupki.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.memory.MemoryCache
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.repository.AuthRepository
import com.quaderia.pokupki.data.repository.AuthState
import com.quaderia.pokupki.data.sync.AuthApiResult
import com.quaderia.pokupki.util.ImageModelResolver
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel, управляющий всеми UI-состояниями экранов авторизации и профиля.
 */
class AuthViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    // ── Global Auth State ──
    val authState: StateFlow<AuthState> = authRepository.authState

    // ── Login Screen UI State ──
    private val _loginState = MutableStateFlow(LoginUiState())
    /**
     * Screens read only this read-only view; every change goes through _loginState.update, which
     * applies each copy atomically even when several coroutines write at once.
     */
    val loginState: StateFlow<LoginUiState> = _loginState.asStateFlow()

    // ── Register Screen UI State ──
    private val _registerState = MutableStateFlow(RegisterUiState())
    val registerState: StateFlow<RegisterUiState> = _registerState.asStateFlow()

    // ── Verify Email UI State ──
    private val _verifyEmailState = MutableStateFlow(VerifyEmailUiState())
    /**
     * Reset by initVerifyEmail, which register calls on success; its cooldownSeconds is counted
     * down by startCooldownTimer, separately from the login screen's resend countdown.
     */
    val verifyEmailState: StateFlow<VerifyEmailUiState> = _verifyEmailState.asStateFlow()

    // ── Forgot Password UI State ──
    private val _forgotPasswordState = MutableStateFlow(ForgotPasswordUiState())
    val forgotPasswordState: StateFlow<ForgotPasswordUiState> = _forgotPasswordState.asStateFlow()

    // ── Reset Password UI State ──
    private val _resetPasswordState = MutableStateFlow(ResetPasswordUiState())
    /**
     * Filled in two ways: requestPasswordReset copies only the email here on success, while
     * initResetPassword resets the whole form.
     */
    val resetPasswordState: StateFlow<ResetPasswordUiState> = _resetPasswordState.asStateFlow()

    // ── Profile Screen UI State ──
    private val _profileState = MutableStateFlow(ProfileUiState())
    /**
     * The user and the three input fields here are overwritten by the authState collector in init
     * whenever an Authenticated state is emitted.
     */
    val profileState: StateFlow<ProfileUiState> = _profileState.asStateFlow()

    // Таймеры
    private var timerJob: Job? = null
    /**
     * Drives the login 2FA resend countdown; startResendCooldownTimer and cancel2Fa cancel it, so
     * one loop at most decrements resendCooldownSeconds. timerJob above plays the same role for
     * the verification screen's cooldownSeconds.
     */
    private var resendTimerJob: Job? = null
    /**
     * Holds the pending debounced username check, shared by the register and profile screens; each
     * new input cancels it, so only the last text typed within 600 ms reaches the repository.
     */
    private var usernameCheckJob: Job? = null

    /**
     * The collector runs for the ViewModel's lifetime and stops when viewModelScope is cancelled.
     */
    init {
        // Слушаем глобальный статус сессии и обновляем поля профиля
        viewModelScope.launch {
            // StateFlow delivers its current value first, so an existing session fills the profile
            // as soon as the ViewModel is created; Loading leaves the profile untouched.
            authRepository.authState.collect { state ->
                when (state) {
                    is AuthState.Authenticated -> {
                        // Every Authenticated emission resets the three input fields to the user's
                        // values, replacing text typed but not yet saved.
                        _profileState.update { 
                            it.copy(
                                user = state.user,
                                displayNameInput = state.user.displayName,
                                usernameInput = state.user.username,
                                avatarUrlInput = state.user.avatarUrl
                            )
                        }
                    }
                    is AuthState.Unauthenticated -> {
                        // Signing out only clears the user; the input fields keep their last values.
                        _profileState.update { it.copy(user = null) }
                    }
                    is AuthState.Loading -> {}
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ЭКРАН ЛОГИНА
    // ══════════════════════════════════════════════════════════════════

    fun onLoginInputChanged(value: String) {
        // Editing clears errorMessage, so a stale validation or server message disappears as soon
        // as the user types.
        _loginState.update { it.copy(loginInput = value, errorMessage = null) }
    }

    fun onLoginPasswordChanged(value: String) {
        _loginState.update { it.copy(passwordInput = value, errorMessage = null) }
    }

    fun toggleLoginPasswordVisibility() {
        _loginState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    /**
     * Validates, then sends the credentials; the result either completes sign-in through
     * loginSuccess or switches the screen into the second-factor step with a challenge token.
     */
    fun login() {
        val currState = _loginState.value
        // Only the login is trimmed; the password is sent exactly as typed, so leading or trailing
        // spaces count.
        val login = currState.loginInput.trim()
        val pwd = currState.passwordInput

        // This check runs before any coroutine starts, so an empty form never sets isLoading or
        // reaches the repository.
        if (login.isBlank() || pwd.isBlank()) {
            _loginState.update { it.copy(errorMessage = "Заполните все поля") }
            return
        }

        viewModelScope.launch {
            _loginState.update { it.copy(isLoading = true, errorMessage = null) }
            // The when covers all three result kinds, and every branch resets isLoading.
            when (val result = authRepository.login(login, pwd)) {
                is AuthApiResult.Success -> {
                    val res = result.data
                    // The challenge token is kept in state because submit2Fa and resendEmailOtp
                    // both send it back to the server.
                    if (res.twoFactorRequired) {
                        // Требуется 2FA (например, проверка email-кодом)
                        _loginState.update {
                            // A missing method is shown as TOTP, but the cooldown tests the raw
                            // value: EMAIL gives 60 seconds, anything else, null included, gives
                            // 0, so resendEmailOtp is allowed at once.
                            it.copy(
                                isLoading = false,
                                errorMessage = null,
                                twoFactorRequired = true,
                                challengeToken = res.challengeToken,
                                secondFactorMethod = res.secondFactorMethod ?: "TOTP",
                                maskedEmail = res.maskedEmail,
                                resendCooldownSeconds = if (res.secondFactorMethod == "EMAIL") 60 else 0,
                                totpCodeInput = ""
                            )
                        }
                        // The copy above already set 60; startResendCooldownTimer sets 60 again
                        // and counts down from there.
                        if (res.secondFactorMethod == "EMAIL") {
                            startResendCooldownTimer(60)
                        }
                    } else {
                        // loginSuccess is set only here and in submit2Fa, and nothing in this
                        // class sets it back to false.
                        _loginState.update { it.copy(isLoading = false, loginSuccess = true) }
                    }
                }
                is AuthApiResult.Error -> {
                    // Error and NetworkError are handled identically, showing the message carried
                    // by the result.
                    _loginState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _loginState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * Counts resendCooldownSeconds down once per second until zero. With seconds = 60 it writes 60
     * at once, 59 after one second, and so on down to 0 after sixty seconds, when the loop ends
     * and resendEmailOtp is allowed again.
     */
    private fun startResendCooldownTimer(seconds: Int = 60) {
        // Cancelling first makes a resend restart the count instead of starting a second loop that
        // would decrement the same field twice per second.
        resendTimerJob?.cancel()
        _loginState.update { it.copy(resendCooldownSeconds = seconds) }
        
        resendTimerJob = viewModelScope.launch {
            var timeLeft = seconds
            while (timeLeft > 0) {
                // delay suspends without blocking and is where cancellation takes effect, so no
                // further decrements happen once resendTimerJob is cancelled.
                delay(1000L)
                timeLeft--
                _loginState.update { it.copy(resendCooldownSeconds = timeLeft) }
            }
        }
    }

    /**
     * Повторная отправка OTP-кода на почту.
     */
    fun resendEmailOtp() {
        // Does nothing without a challenge token or while the cooldown is above zero, so repeated
        // taps during the countdown send no request.
        val currState = _loginState.value
        val token = currState.challengeToken
        if (token.isNullOrBlank()) return
        if (currState.resendCooldownSeconds > 0) return

        viewModelScope.launch {
            _loginState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.resendLoginEmailOtp(token)) {
                is AuthApiResult.Success -> {
                    _loginState.update { it.copy(isLoading = false) }
                    // Only a successful resend restarts the 60-second cooldown; on failure the
                    // counter stays at 0, so the user can retry at once.
                    startResendCooldownTimer(60)
                }
                is AuthApiResult.Error -> {
                    _loginState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _loginState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun onTotpCodeChanged(value: String) {
        // Input longer than 10 characters is dropped whole rather than cut, so the field keeps its
        // previous value; the length is measured before trimming, so surrounding spaces count
        // toward the limit.
        if (value.length <= 10) {
            _loginState.update { it.copy(totpCodeInput = value.trim(), errorMessage = null) }
        }
    }

    /**
     * Подтверждение проверки 2FA (например, TOTP или Email код)
     */
    fun submit2Fa() {
        val state = _loginState.value
        val token = state.challengeToken
        val code = state.totpCodeInput.trim()

        // Only blankness is rejected here; any non-blank code up to the 10 characters allowed by
        // onTotpCodeChanged is sent, and the server decides whether it is valid.
        if (token.isNullOrBlank() || code.isBlank()) {
            _loginState.update { it.copy(errorMessage = "Введите 6-значный код или резервный код") }
            return
        }

        viewModelScope.launch {
            _loginState.update { it.copy(isLoading = true, errorMessage = null) }
            // On Error the challenge token stays in state, so the user can correct the code and
            // submit again without entering the password anew.
            when (val result = authRepository.login2Fa(token, code)) {
                is AuthApiResult.Success -> {
                    _loginState.update { it.copy(isLoading = false, loginSuccess = true) }
                }
                is AuthApiResult.Error -> {
                    _loginState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _loginState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * Отмена 2FA и возврат к вводу логина и пароля
     */
    fun cancel2Fa() {
        // The timer is cancelled before the reset so that no later tick writes a non-zero cooldown
        // after it has been set to 0.
        resendTimerJob?.cancel()
        // Clears every 2FA field but keeps loginInput and passwordInput, so the user returns to a
        // filled-in form.
        _loginState.update {
            it.copy(
                twoFactorRequired = false,
                challengeToken = null,
                secondFactorMethod = null,
                maskedEmail = null,
                errorMessage = null,
                totpCodeInput = "",
                resendCooldownSeconds = 0
            )
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ЭКРАН РЕГИСТРАЦИИ
    // ══════════════════════════════════════════════════════════════════

    fun onRegisterEmailChanged(value: String) {
        _registerState.update { it.copy(emailInput = value, errorMessage = null) }
    }

    fun onRegisterUsernameChanged(value: String) {
        // usernameError is cleared together with errorMessage so the previous availability result
        // does not show for new text before the debounced check answers.
        _registerState.update { it.copy(usernameInput = value, errorMessage = null, usernameError = null) }
        checkUsernameAvailability(value, isRegister = true)
    }

    fun onRegisterDisplayNameChanged(value: String) {
        _registerState.update { it.copy(displayNameInput = value, errorMessage = null) }
    }

    fun onRegisterPasswordChanged(value: String) {
        _registerState.update { it.copy(passwordInput = value, errorMessage = null) }
    }

    fun toggleRegisterPasswordVisibility() {
        _registerState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    /**
     * Проверяет доступность username для регистрации или профиля.
     */
    private fun checkUsernameAvailability(username: String, isRegister: Boolean) {
        // Cancelling first drops a check still waiting in its delay, so a result computed for
        // older text is not written over the newer input.
        usernameCheckJob?.cancel()
        // Trimming and lowercasing make the check case-insensitive: ' Anna ' is checked as 'anna'.
        val cleaned = username.trim().lowercase()
        // Fewer than 3 characters after cleaning marks the name unavailable without calling the
        // server and without an error text.
        if (cleaned.length < 3) {
            if (isRegister) _registerState.update { it.copy(usernameAvailable = false, usernameError = null) }
            else _profileState.update { it.copy(usernameAvailable = false, usernameError = null) }
            return
        }

        usernameCheckJob = viewModelScope.launch {
            // Because each keystroke cancels this job first, typing 'annabel' quickly issues one
            // request for the final text rather than seven.
            delay(600L) // Дебаунсинг (задержка печати)
            when (val result = authRepository.checkUsername(cleaned)) {
                is AuthApiResult.Success -> {
                    // result.data is true when the name is free; the same taken message is written
                    // to whichever screen asked, chosen by isRegister.
                    val isAvailable = result.data
                    if (isRegister) {
                        _registerState.update {
                            it.copy(
                                usernameAvailable = isAvailable,
                                usernameError = if (isAvailable) null else "Этот никнейм уже занят"
                            )
                        }
                    } else {
                        _profileState.update {
                            it.copy(
                                usernameAvailable = isAvailable,
                                usernameError = if (isAvailable) null else "Этот никнейм уже занят"
                            )
                        }
                    }
                }
                else -> {} // Игнорируем ошибки сетевого опроса в фоновом режиме
            }
        }
    }

    fun register() {
        val currState = _registerState.value
        val email = currState.emailInput.trim()
        val username = currState.usernameInput.trim()
        // An empty display name falls back to the trimmed username: username 'anna' with a blank
        // display name registers as 'anna'.
        val displayName = currState.displayNameInput.trim().ifEmpty { username }
        val pwd = currState.passwordInput

        // Checks run in order and stop at the first failure: required fields, then email shape,
        // then password length. usernameAvailable is not consulted, so a taken name is left to the
        // server to reject.
        if (email.isBlank() || username.isBlank() || pwd.isBlank()) {
            _registerState.update { it.copy(errorMessage = "Заполните обязательные поля") }
            return
        }
        if (!email.contains("@") || !email.contains(".")) {
            _registerState.update { it.copy(errorMessage = "Некорректный email") }
            return
        }
        // Length counts the password as typed, spaces included, though an all-space password was
        // already rejected as blank above.
        if (pwd.length < 8) {
            _registerState.update { it.copy(errorMessage = "Пароль должен быть не менее 8 символов") }
            return
        }

        viewModelScope.launch {
            _registerState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.register(email, username, displayName, pwd)) {
                is AuthApiResult.Success -> {
                    // registerSuccess lets the screen navigate; initVerifyEmail then prepares the
                    // verification state with the trimmed email and starts its 60-second cooldown.
                    _registerState.update { it.copy(isLoading = false, registerSuccess = true) }
                    // Автоматически инициализируем экран верификации
                    initVerifyEmail(email)
                }
                is AuthApiResult.Error -> {
                    _registerState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _registerState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ЭКРАН ПОДТВЕРЖДЕНИЯ ПОЧТЫ
    // ══════════════════════════════════════════════════════════════════

    fun initVerifyEmail(email: String) {
        // Resets code, error and verified flag but not cooldownSeconds; startCooldownTimer writes
        // that value only on its ticks, the first being 59 one second later.
        _verifyEmailState.update {
            it.copy(
                email = email,
                codeInput = "",
                errorMessage = null,
                verified = false
            )
        }
        startCooldownTimer(60)
    }

    fun onVerifyCodeChanged(value: String) {
        // Non-digits are stripped and the rest cut to six, so pasting '12-34 567' stores '123456'.
        val formatted = value.filter { it.isDigit() }.take(6)
        _verifyEmailState.update { it.copy(codeInput = formatted, errorMessage = null) }
        // Any change that leaves exactly six digits submits at once, so no separate button press
        // is needed.
        if (formatted.length == 6) {
            // Автоматически отправляем при вводе 6 цифр
            verifyEmail()
        }
    }

    fun verifyEmail() {
        val currState = _verifyEmailState.value
        val code = currState.codeInput.trim()
        // Also callable from a button; the six-character rule guards that path, since input from
        // onVerifyCodeChanged already holds digits only.
        if (code.length != 6) {
            _verifyEmailState.update { it.copy(errorMessage = "Код должен содержать 6 цифр") }
            return
        }

        viewModelScope.launch {
            _verifyEmailState.update { it.copy(isLoading = true, errorMessage = null) }
            // The email comes from the state captured before launching, set earlier by
            // initVerifyEmail.
            when (val result = authRepository.verifyEmail(currState.email, code)) {
                is AuthApiResult.Success -> {
                    _verifyEmailState.update { it.copy(isLoading = false, verified = true) }
                }
                is AuthApiResult.Error -> {
                    _verifyEmailState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _verifyEmailState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun resendVerificationCode() {
        val currState = _verifyEmailState.value
        // Blocked while cooldownSeconds is above zero; the cooldown restarts only after the server
        // accepts the resend.
        if (currState.cooldownSeconds > 0) return

        viewModelScope.launch {
            _verifyEmailState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.resendVerification(currState.email)) {
                is AuthApiResult.Success -> {
                    _verifyEmailState.update { it.copy(isLoading = false) }
                    startCooldownTimer(60)
                }
                is AuthApiResult.Error -> {
                    _verifyEmailState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _verifyEmailState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * Counts cooldownSeconds down one step per second: with seconds = 60 the first write is 59
     * after one second and the last is 0 after sixty. Cancelling timerJob first keeps a single
     * loop when verification is reinitialised or the code is resent.
     */
    private fun startCooldownTimer(seconds: Int) {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            var timeLeft = seconds
            while (timeLeft > 0) {
                delay(1000L)
                timeLeft--
                _verifyEmailState.update { it.copy(cooldownSeconds = timeLeft) }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ЭКРАН ВОССТАНОВЛЕНИЯ ПАРОЛЯ (Забыли пароль / Сброс)
    // ══════════════════════════════════════════════════════════════════

    fun onForgotPasswordEmailChanged(value: String) {
        _forgotPasswordState.update { it.copy(emailInput = value, errorMessage = null) }
    }

    fun requestPasswordReset() {
        val email = _forgotPasswordState.value.emailInput.trim()
        // Only blankness and an '@' are checked here, whereas registration also requires a '.'.
        if (email.isBlank() || !email.contains("@")) {
            _forgotPasswordState.update { it.copy(errorMessage = "Введите корректный email") }
            return
        }

        viewModelScope.launch {
            _forgotPasswordState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.requestPasswordReset(email)) {
                is AuthApiResult.Success -> {
                    // isSent switches the screen to its confirmation, and the email is copied into
                    // the reset state so the reset screen knows which address received the code.
                    _forgotPasswordState.update { it.copy(isLoading = false, isSent = true) }
                    // Подготавливаем страницу сброса пароля
                    _resetPasswordState.update { it.copy(email = email) }
                }
                is AuthApiResult.Error -> {
                    _forgotPasswordState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _forgotPasswordState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ЭКРАН СБРОСА ПАРОЛЯ
    // ══════════════════════════════════════════════════════════════════

    fun initResetPassword(email: String) {
        // Unlike requestPasswordReset, which only sets the email, this also clears the code, new
        // password, error and success flag, discarding anything typed earlier.
        _resetPasswordState.update {
            it.copy(
                email = email,
                codeInput = "",
                newPasswordInput = "",
                errorMessage = null,
                isSuccess = false
            )
        }
    }

    fun onResetCodeChanged(value: String) {
        // Same digit filter and six-character cut as the verification code, but without automatic
        // submission.
        val formatted = value.filter { it.isDigit() }.take(6)
        _resetPasswordState.update { it.copy(codeInput = formatted, errorMessage = null) }
    }

    fun onResetPasswordChanged(value: String) {
        _resetPasswordState.update { it.copy(newPasswordInput = value, errorMessage = null) }
    }

    fun toggleResetPasswordVisibility() {
        _resetPasswordState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    fun confirmPasswordReset() {
        val currState = _resetPasswordState.value
        val code = currState.codeInput.trim()
        val pwd = currState.newPasswordInput

        // The code must be exactly six characters and the new password at least eight, counted
        // untrimmed; both are sent with the email held in state.
        if (code.length != 6) {
            _resetPasswordState.update { it.copy(errorMessage = "Введите 6-значный код") }
            return
        }
        if (pwd.length < 8) {
            _resetPasswordState.update { it.copy(errorMessage = "Пароль должен содержать от 8 символов") }
            return
        }

        viewModelScope.launch {
            _resetPasswordState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.confirmPasswordReset(currState.email, code, pwd)) {
                is AuthApiResult.Success -> {
                    // isSuccess is set only here and cleared only by initResetPassword.
                    _resetPasswordState.update { it.copy(isLoading = false, isSuccess = true) }
                }
                is AuthApiResult.Error -> {
                    _resetPasswordState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _resetPasswordState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ЭКРАН ПРОФИЛЯ
    // ══════════════════════════════════════════════════════════════════

    fun onProfileDisplayNameChanged(value: String) {
        // successMessage is cleared too, so an earlier saved message does not linger while the
        // user edits again.
        _profileState.update { it.copy(displayNameInput = value, errorMessage = null, successMessage = null) }
    }

    fun onProfileUsernameChanged(value: String) {
        _profileState.update { it.copy(usernameInput = value, errorMessage = null, successMessage = null, usernameError = null) }
        
        // Проверяем доступность логина в профиле (если он изменился)
        val currentUser = _profileState.value.user
        // The check is skipped when the new text matches the current username ignoring case and
        // surrounding spaces: user 'Anna' typing ' anna ' triggers no request. With no user, the
        // comparison is against null and always runs the check.
        if (value.trim().lowercase() != currentUser?.username?.lowercase()) {
            checkUsernameAvailability(value, isRegister = false)
        }
    }

    fun updateProfile() {
        val currState = _profileState.value
        // Blank inputs become null, so an emptied field is sent as null rather than as an empty
        // string; no local validation or availability result gates the request.
        val displayName = currState.displayNameInput.trim().ifEmpty { null }
        val username = currState.usernameInput.trim().ifEmpty { null }

        viewModelScope.launch {
            _profileState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            when (val result = authRepository.updateProfile(displayName, username, username, currState.avatarUrlInput)) {
                is AuthApiResult.Success -> {
                    // On success the profile user is replaced by the object returned from the
                    // server.
                    _profileState.update {
                        it.copy(
                            isLoading = false,
                            user = result.data,
                            successMessage = "Профиль успешно обновлен"
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    _profileState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
                is AuthApiResult.NetworkError -> {
                    _profileState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * Загружает выбранную фотографию на сервер, сохраняет URL и применяет его на аккаунте.
     */
    fun uploadAndSetAvatar(filePath: String) {
        // Launches saveAndUploadAvatar for callers that do not need its Boolean result.
        viewModelScope.launch {
            saveAndUploadAvatar(filePath)
        }
    }

    /**
     * Загружает аватар и возвращает, удалась ли загрузка.
     */
    suspend fun saveAndUploadAvatar(filePath: String): Boolean {
        // Runs in the caller's coroutine; isLoading is set before any I/O and every branch below
        // clears it.
        _profileState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
        // The session's user is preferred, with the profile copy as fallback when the session is
        // not Authenticated; its avatar URL is kept to evict the old image after the change.
        val currentUser = (authState.value as? AuthState.Authenticated)?.user
            ?: _profileState.value.user
        val oldAvatarUrl = currentUser?.avatarUrl

        val file = File(filePath)
        // The upload goes through the app-wide sync client instead of the repository; its success
        // data is the new avatar URL.
        val syncApiClient = PokupkiApp.getInstance().syncApiClient
        
        when (val uploadResult = syncApiClient.uploadAvatar(file)) {
            is AuthApiResult.Success -> {
                val avatarUrl = uploadResult.data
                // Обновляем профиль на сервере
                val updateResult = authRepository.updateProfile(avatarUrl = avatarUrl)
                // A failed profile update still counts as success: the user shown is then the
                // previous user with the new URL, or null when there was none.
                val resultUser = (updateResult as? AuthApiResult.Success)?.data
                    ?: currentUser?.copy(avatarUrl = avatarUrl)

                // Очищаем кэш Coil
                evictAvatarFromCache(oldAvatarUrl)

                // updatedAt changes on every successful avatar change, so observers get a new
                // state value even when the URL text repeats.
                _profileState.update {
                    it.copy(
                        isLoading = false,
                        user = resultUser,
                        avatarUrlInput = avatarUrl,
                        successMessage = "Аватар обновлен",
                        updatedAt = System.currentTimeMillis()
                    )
                }
                return true
            }
            is AuthApiResult.Error -> {
                // Upload errors are mapped by code to fixed texts.
                val errorMsg = formatAvatarErrorMessage(uploadResult.code, uploadResult.message)
                _profileState.update { it.copy(isLoading = false, errorMessage = errorMsg) }
                return false
            }
            is AuthApiResult.NetworkError -> {
                // Network failures get their own fixed text instead of the result's message.
                _profileState.update {
                    it.copy(isLoading = false, errorMessage = "Не удалось сохранить фото. Проверьте подключение к сети.")
                }
                return false
            }
        }
    }

    /**
     * Удаляет аватар у авторизованного пользователя.
     */
    fun removeAvatar() {
        viewModelScope.launch {
            _profileState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            // The old URL is read before the request so the cached image can be evicted once the
            // server confirms.
            val oldAvatarUrl = (authState.value as? AuthState.Authenticated)?.user?.avatarUrl 
                ?: _profileState.value.user?.avatarUrl

            // An empty string is sent as the avatar value; on success the local avatarUrlInput
            // becomes null.
            when (val result = authRepository.updateProfile(avatarUrl = "")) {
                is AuthApiResult.Success -> {
                    // Eviction happens only on success, so a failed removal keeps the cached
                    // picture.
                    evictAvatarFromCache(oldAvatarUrl)
                    _profileState.update {
                        it.copy(
                            isLoading = false,
                            user = result.data,
                            avatarUrlInput = null,
                            successMessage = "Аватар удален",
                            updatedAt = System.currentTimeMillis()
                        )
                    }
                }
                is AuthApiResult.Error -> {
                    val errorMsg = formatAvatarErrorMessage(result.code, result.message)
                    _profileState.update { it.copy(isLoading = false, errorMessage = errorMsg) }
                }
                is AuthApiResult.NetworkError -> {
                    _profileState.update {
                        it.copy(isLoading = false, errorMessage = "Не удалось удалить фото. Проверьте подключение к сети.")
                    }
                }
            }
        }
    }

    /**
     * Очищает устаревшую старую ссылку на аватар из кэша Coil (памяти и диска).
     */
    private fun evictAvatarFromCache(oldAvatarUrl: String?) {
        // A null or blank URL has nothing cached to evict.
        if (oldAvatarUrl.isNullOrBlank()) return
        // Any Throwable is caught, so cache trouble cannot turn an avatar change that already
        // succeeded into a failure.
        try {
            // Only a String model is evicted, and that string is used as both the memory cache key
            // and the disk cache key; other model types are left alone.
            val model = ImageModelResolver.resolveAvatarModel(oldAvatarUrl)
            if (model is String) {
                val imageLoader = Coil.imageLoader(PokupkiApp.getInstance())
                // Память
                imageLoader.memoryCache?.remove(MemoryCache.Key(model))
                // Диск
                imageLoader.diskCache?.remove(model)
            }
        } catch (e: Throwable) {
            // Ошибки очистки кэша игнорируются
        }
    }

    private fun formatAvatarErrorMessage(code: String?, fallback: String?): String {
        // The symbolic code and the numeric HTTP status map to the same text, e.g. '413' and
        // 'TOO_LARGE' both give the size message; null or any other code gives the generic retry
        // text.
        return when (code) {
            "TOO_LARGE", "413" -> "Фото слишком большое"
            "UNSUPPORTED_MEDIA_TYPE", "415" -> "Этот формат изображения не поддерживается"
            "UNAUTHORIZED", "401" -> "Сессия истекла. Войдите снова."
            else -> "Не удалось сохранить фото. Попробуйте ещё раз."
        }
    }

    /**
     * Выходит из аккаунта.
     */
    fun logout() {
        viewModelScope.launch {
            // The authState collector in init clears the profile user when the repository reports
            // Unauthenticated; isLoggedOut is a separate flag that nothing in this class resets.
            authRepository.logout()
            // isLoggedOut is set only after the repository's logout returns.
            _profileState.update { it.copy(isLoggedOut = true) }
        }
    }

    /**
     * Ручной запуск синхронизации и обновление профиля.
     */
    fun syncNow() {
        viewModelScope.launch {
            // Runs in sequence: the profile is refreshed only after the sync has returned.
            PokupkiApp.getInstance().syncEngine.syncNow()
            authRepository.refreshProfile()
        }
    }

    /**
     * Фабрика создания AuthViewModel
     */
    companion object {
        fun provideFactory(): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is not inspected; every call returns a new AuthViewModel built on
                    // the app-wide repository, so the unchecked cast holds only when AuthViewModel
                    // is what was requested.
                    return AuthViewModel(PokupkiApp.getInstance().authRepository) as T
                }
            }
        }
    }
}
