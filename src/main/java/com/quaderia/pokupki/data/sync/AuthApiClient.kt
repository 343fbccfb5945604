/*
 * Turns each backend operation into a suspend function returning AuthApiResult. Most methods
 * encode a request object with the shared json instance and pass it to call, which prefixes
 * baseUrl and /api/v1 and hands method, body and token to runRequest. Token-free account flows use
 * bool, while login, two-factor login, registration, the tag check and family invites use
 * dedicated request helpers that receive this client. Every id put into a URL path goes through
 * path first. getCurrentFamily alone reshapes a result, turning an EMPTY_DATA error into
 * Success(null).
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.AuthResponse
import com.quaderia.pokupki.data.sync.model.ChangePasswordRequest
import com.quaderia.pokupki.data.sync.model.ConfirmEmailOtpRequest
import com.quaderia.pokupki.data.sync.model.CreateFamilyRequest
import com.quaderia.pokupki.data.sync.model.CreateFriendRequest
import com.quaderia.pokupki.data.sync.model.DeviceTokenDto
import com.quaderia.pokupki.data.sync.model.DisableTwoFactorRequest
import com.quaderia.pokupki.data.sync.model.EmailOtpSetupResponse
import com.quaderia.pokupki.data.sync.model.FamilyDetailDto
import com.quaderia.pokupki.data.sync.model.FamilyDto
import com.quaderia.pokupki.data.sync.model.FamilyInvitationDto
import com.quaderia.pokupki.data.sync.model.FamilyMemberAccessConfig
import com.quaderia.pokupki.data.sync.model.ForgotPasswordRequest
import com.quaderia.pokupki.data.sync.model.FriendRequestDto
import com.quaderia.pokupki.data.sync.model.FriendshipDto
import com.quaderia.pokupki.data.sync.model.ListAccessResponse
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto
import com.quaderia.pokupki.data.sync.model.ListShareInvitationDto
import com.quaderia.pokupki.data.sync.model.LoginRequest
import com.quaderia.pokupki.data.sync.model.NotificationDto
import com.quaderia.pokupki.data.sync.model.RegenerateBackupCodesRequest
import com.quaderia.pokupki.data.sync.model.RegisterDeviceTokenRequest
import com.quaderia.pokupki.data.sync.model.RegisterRequest
import com.quaderia.pokupki.data.sync.model.ResendEmailOtpRequest
import com.quaderia.pokupki.data.sync.model.ResendVerificationRequest
import com.quaderia.pokupki.data.sync.model.ResetPasswordRequest
import com.quaderia.pokupki.data.sync.model.RevokeAllSessionsRequest
import com.quaderia.pokupki.data.sync.model.ShareFamilyListRequest
import com.quaderia.pokupki.data.sync.model.ShareListRequest
import com.quaderia.pokupki.data.sync.model.SocialRelationshipsDto
import com.quaderia.pokupki.data.sync.model.TagAvailabilityDto
import com.quaderia.pokupki.data.sync.model.TransferFamilyOwnershipRequest
import com.quaderia.pokupki.data.sync.model.TwoFactorConfirmRequest
import com.quaderia.pokupki.data.sync.model.TwoFactorConfirmResponse
import com.quaderia.pokupki.data.sync.model.TwoFactorLoginRequest
import com.quaderia.pokupki.data.sync.model.TwoFactorSetupResponse
import com.quaderia.pokupki.data.sync.model.TwoFactorStatusResponse
import com.quaderia.pokupki.data.sync.model.UpdateFamilyAccessRequest
import com.quaderia.pokupki.data.sync.model.UpdateFamilyRequest
import com.quaderia.pokupki.data.sync.model.UpdateFamilyRoleRequest
import com.quaderia.pokupki.data.sync.model.UpdateParticipantRoleRequest
import com.quaderia.pokupki.data.sync.model.UpdateProfileRequest
import com.quaderia.pokupki.data.sync.model.UserDto
import com.quaderia.pokupki.data.sync.model.UserSessionDto
import com.quaderia.pokupki.data.sync.model.VerifyEmailRequest
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * The backend's REST API for accounts, friends, families, shared lists and notifications. Every
 * call runs on the IO dispatcher; authenticated calls take the raw access token.
 */
class AuthApiClient(
    val baseUrl: String = DEFAULT_BASE_URL,
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Read once, when the companion object is first used; setting the pokupki.baseUrl property
     * after that leaves DEFAULT_BASE_URL unchanged.
     */
    companion object {
        /**
         * The backend the app talks to. The JVM system property pokupki.baseUrl points it at
         * another one, such as the stand-in in stubs/ on this machine.
         */
        val DEFAULT_BASE_URL: String = System.getProperty("pokupki.baseUrl") ?: "https://backend.example"
    }

    /**
     * One configuration for all bodies: ignoreUnknownKeys lets a payload carry keys the target
     * class lacks without failing, encodeDefaults writes properties even when they hold their
     * default value, and isLenient relaxes syntax checks when parsing.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    /**
     * Content type for the JSON bodies; like json and client it is public, and the request helper
     * classes below are handed this client instance.
     */
    val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Encodes one path segment. URLEncoder produces form encoding, where a space becomes +, so
     * that is turned into %20; a literal + in the input is already %2B and stays. Example: "ann
     * lee/1" becomes "ann+lee%2F1" and then "ann%20lee%2F1", so a slash cannot add a path level.
     */
    private fun path(segment: String): String = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    /**
     * Reified T lets runRequest know the response type. Example: call("GET", "/users/me", token)
     * requests baseUrl + "/api/v1/users/me". token stays null for public endpoints, and payload
     * defaults to "{}", which is passed along even for GET and DELETE.
     */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        token: String? = null,
        payload: String = "{}",
    ): AuthApiResult<T> = withContext(Dispatchers.IO) {
        runRequest<T>("$baseUrl/api/v1$path", method, payload, token)
    }

    /**
     * For endpoints that take no access token and answer with a success flag; runBoolRequest gets
     * only the URL and the body, with no method or token argument.
     */
    private suspend fun bool(path: String, payload: String): AuthApiResult<Boolean> =
        withContext(Dispatchers.IO) { runBoolRequest("$baseUrl/api/v1$path", payload) }

    // ── Account ──

    suspend fun login(login: String, password: String): AuthApiResult<AuthResponse> = withContext(Dispatchers.IO) {
        // The helper is built and invoked at once through its invoke operator, inside the IO
        // context.
        LoginRequestExecution("$baseUrl/api/v1/auth/login", "POST", json.encodeToString(LoginRequest(login, password)), this@AuthApiClient)()
    }

    suspend fun login2Fa(challengeToken: String, code: String): AuthApiResult<AuthResponse> = withContext(Dispatchers.IO) {
        // Named arguments keep challengeToken and code, both Strings, from being swapped.
        val body = json.encodeToString(TwoFactorLoginRequest(challengeToken = challengeToken, code = code))
        Login2FaRequestExecution("$baseUrl/api/v1/auth/login/2fa", "POST", body, this@AuthApiClient)()
    }

    /**
     * RegisterRequest takes its four Strings by position, in the order email, username,
     * displayName, password; swapping two still compiles.
     */
    suspend fun register(email: String, username: String, displayName: String, password: String): AuthApiResult<AuthResponse> =
        executeRegisterRequest("$baseUrl/api/v1/auth/register", "POST", json.encodeToString(RegisterRequest(email, username, displayName, password)))

    /**
     * The body is the one-key object {"refreshToken": ...}; no access token is sent.
     */
    suspend fun logout(refreshToken: String): AuthApiResult<Boolean> =
        bool("/auth/logout", json.encodeToString(mapOf("refreshToken" to refreshToken)))

    /**
     * The user's code travels in the request's token field.
     */
    suspend fun verifyEmail(email: String, code: String): AuthApiResult<Boolean> =
        bool("/auth/verify-email", json.encodeToString(VerifyEmailRequest(email = email, token = code)))

    suspend fun resendVerification(email: String): AuthApiResult<Boolean> =
        bool("/auth/resend-verification", json.encodeToString(ResendVerificationRequest(email)))

    suspend fun requestPasswordReset(email: String): AuthApiResult<Boolean> =
        bool("/auth/forgot-password", json.encodeToString(ForgotPasswordRequest(email)))

    /**
     * As in verifyEmail, the code goes in the token field, next to the new password.
     */
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String): AuthApiResult<Boolean> =
        bool("/auth/reset-password", json.encodeToString(ResetPasswordRequest(email = email, token = code, newPassword = newPassword)))

    suspend fun resendLoginEmailOtp(challengeToken: String): AuthApiResult<Boolean> =
        bool("/auth/2fa/email/resend", json.encodeToString(ResendEmailOtpRequest(challengeToken)))

    /**
     * Public lookup: the name is trimmed, then encoded, so " Bob " asks for
     * /users/username/Bob/availability.
     */
    suspend fun checkUsername(username: String): AuthApiResult<Boolean> =
        call("GET", "/users/username/${path(username.trim())}/availability")

    /**
     * The tag is handed on as given, neither trimmed nor encoded here, unlike checkUsername.
     */
    suspend fun checkTagAvailability(tag: String): AuthApiResult<TagAvailabilityDto> =
        withContext(Dispatchers.IO) { runCheckTagAvailability(tag) }

    suspend fun getProfile(accessToken: String): AuthApiResult<UserDto> = call("GET", "/users/me", accessToken)

    /**
     * The four fields go to UpdateProfileRequest by position; a null argument is still written as
     * JSON null, since this Json keeps explicit nulls by default.
     */
    suspend fun updateProfile(
        accessToken: String,
        displayName: String?,
        username: String?,
        uniqueTag: String?,
        avatarUrl: String?
    ): AuthApiResult<UserDto> =
        call("PATCH", "/users/me", accessToken, json.encodeToString(UpdateProfileRequest(displayName, username, uniqueTag, avatarUrl)))

    suspend fun get2FaStatus(accessToken: String): AuthApiResult<TwoFactorStatusResponse> = call("GET", "/auth/2fa/status", accessToken)

    suspend fun setup2Fa(accessToken: String): AuthApiResult<TwoFactorSetupResponse> = call("POST", "/auth/2fa/setup", accessToken)

    suspend fun confirm2Fa(accessToken: String, code: String): AuthApiResult<TwoFactorConfirmResponse> =
        call("POST", "/auth/2fa/confirm", accessToken, json.encodeToString(TwoFactorConfirmRequest(code)))

    /**
     * Goes through call, not bool, because it needs the access token.
     */
    suspend fun disable2Fa(accessToken: String, request: DisableTwoFactorRequest): AuthApiResult<Boolean> =
        call("POST", "/auth/2fa/disable", accessToken, json.encodeToString(request))

    /**
     * The new codes come back as a plain list of strings.
     */
    suspend fun regenerateBackupCodes(accessToken: String, request: RegenerateBackupCodesRequest): AuthApiResult<List<String>> =
        call("POST", "/auth/2fa/backup-codes", accessToken, json.encodeToString(request))

    suspend fun setupEmailOtp(accessToken: String): AuthApiResult<EmailOtpSetupResponse> = call("POST", "/auth/2fa/email/setup", accessToken)

    suspend fun resendSetupEmailOtp(accessToken: String): AuthApiResult<EmailOtpSetupResponse> =
        call("POST", "/auth/2fa/email/setup/resend", accessToken)

    /**
     * challengeToken may be null and is then encoded as null in the body.
     */
    suspend fun confirmEmailOtp(accessToken: String, code: String, challengeToken: String?): AuthApiResult<TwoFactorConfirmResponse> =
        call("POST", "/auth/2fa/email/confirm", accessToken, json.encodeToString(ConfirmEmailOtpRequest(code, challengeToken)))

    suspend fun sendActionEmailOtp(accessToken: String): AuthApiResult<Boolean> = call("POST", "/auth/action-otp", accessToken)

    /**
     * The request object is encoded as given; its fields are not checked here.
     */
    suspend fun changePassword(accessToken: String, request: ChangePasswordRequest): AuthApiResult<Boolean> =
        call("POST", "/auth/change-password", accessToken, json.encodeToString(request))

    suspend fun getActiveSessions(accessToken: String): AuthApiResult<List<UserSessionDto>> = call("GET", "/auth/sessions", accessToken)

    suspend fun revokeSession(accessToken: String, sessionId: String): AuthApiResult<Boolean> =
        call("DELETE", "/auth/sessions/${path(sessionId)}", accessToken)

    /**
     * Unlike revokeSession, this is a POST with a body rather than a DELETE.
     */
    suspend fun revokeAllSessions(accessToken: String, request: RevokeAllSessionsRequest): AuthApiResult<Boolean> =
        call("POST", "/auth/sessions/revoke-all", accessToken, json.encodeToString(request))

    // ── Friends ──

    suspend fun getFriends(accessToken: String): AuthApiResult<List<FriendshipDto>> = call("GET", "/friends", accessToken)

    suspend fun getIncomingFriendRequests(accessToken: String): AuthApiResult<List<FriendRequestDto>> =
        call("GET", "/friends/requests/incoming", accessToken)

    suspend fun getOutgoingFriendRequests(accessToken: String): AuthApiResult<List<FriendRequestDto>> =
        call("GET", "/friends/requests/outgoing", accessToken)

    /**
     * The receiver's user id goes in the body, not the path.
     */
    suspend fun sendFriendRequest(accessToken: String, receiverId: String): AuthApiResult<FriendRequestDto> =
        call("POST", "/friends/requests", accessToken, json.encodeToString(CreateFriendRequest(receiverId)))

    /**
     * Accepting returns the resulting FriendshipDto, not the request.
     */
    suspend fun acceptFriendRequest(accessToken: String, requestId: String): AuthApiResult<FriendshipDto> =
        call("POST", "/friends/requests/${path(requestId)}/accept", accessToken)

    /**
     * Declining, like cancelling below, returns the updated FriendRequestDto rather than a
     * friendship.
     */
    suspend fun declineFriendRequest(accessToken: String, requestId: String): AuthApiResult<FriendRequestDto> =
        call("POST", "/friends/requests/${path(requestId)}/decline", accessToken)

    suspend fun cancelFriendRequest(accessToken: String, requestId: String): AuthApiResult<FriendRequestDto> =
        call("POST", "/friends/requests/${path(requestId)}/cancel", accessToken)

    /**
     * The result carries only a success flag.
     */
    suspend fun removeFriend(accessToken: String, friendId: String): AuthApiResult<Boolean> =
        call("DELETE", "/friends/${path(friendId)}", accessToken)

    suspend fun getRelationships(accessToken: String): AuthApiResult<SocialRelationshipsDto> =
        call("GET", "/friends/relationships", accessToken)

    // ── Shared lists ──

    suspend fun shareList(accessToken: String, listServerId: String, friendUserId: String, role: String): AuthApiResult<ListShareInvitationDto> =
        call("POST", "/lists/${path(listServerId)}/share", accessToken,
            json.encodeToString(ShareListRequest(receiverId = friendUserId, friendUserId = friendUserId, role = role)))

    suspend fun getIncomingListInvitations(accessToken: String): AuthApiResult<List<ListShareInvitationDto>> =
        call("GET", "/lists/invitations/incoming", accessToken)

    suspend fun getOutgoingListInvitations(accessToken: String): AuthApiResult<List<ListShareInvitationDto>> =
        call("GET", "/lists/invitations/outgoing", accessToken)

    /**
     * Accepting returns the new participant record rather than the invitation.
     */
    suspend fun acceptListInvitation(accessToken: String, invitationId: String): AuthApiResult<ListParticipantDto> =
        call("POST", "/lists/invitations/${path(invitationId)}/accept", accessToken)

    suspend fun declineListInvitation(accessToken: String, invitationId: String): AuthApiResult<ListShareInvitationDto> =
        call("POST", "/lists/invitations/${path(invitationId)}/decline", accessToken)

    suspend fun cancelListInvitation(accessToken: String, invitationId: String): AuthApiResult<ListShareInvitationDto> =
        call("POST", "/lists/invitations/${path(invitationId)}/cancel", accessToken)

    suspend fun getListParticipants(accessToken: String, listServerId: String): AuthApiResult<List<ListParticipantDto>> =
        call("GET", "/lists/${path(listServerId)}/participants", accessToken)

    /**
     * The list's server id and the user id are encoded separately, so each stays one segment.
     */
    suspend fun removeListParticipant(accessToken: String, listServerId: String, targetUserId: String): AuthApiResult<Boolean> =
        call("DELETE", "/lists/${path(listServerId)}/participants/${path(targetUserId)}", accessToken)

    /**
     * PATCH with only the new role in the body; the target is named by the path.
     */
    suspend fun updateListParticipantRole(
        accessToken: String,
        listServerId: String,
        targetUserId: String,
        role: String
    ): AuthApiResult<ListParticipantDto> =
        call("PATCH", "/lists/${path(listServerId)}/participants/${path(targetUserId)}", accessToken,
            json.encodeToString(UpdateParticipantRoleRequest(role)))

    /**
     * familyId, role, accessMode and memberAccess go to ShareFamilyListRequest by position in that
     * order; the access update below passes accessMode before role, and mixing the two orders up
     * still compiles.
     */
    suspend fun shareListWithFamily(
        accessToken: String,
        listServerId: String,
        familyId: String,
        role: String,
        accessMode: String,
        memberAccess: List<FamilyMemberAccessConfig>
    ): AuthApiResult<ListFamilyDto> =
        call("POST", "/lists/${path(listServerId)}/family", accessToken,
            json.encodeToString(ShareFamilyListRequest(familyId, role, accessMode, memberAccess)))

    /**
     * Changes only the role; updateListFamilyAccess changes mode, role and per-member access
     * together.
     */
    suspend fun updateListFamilyRole(accessToken: String, listServerId: String, familyId: String, role: String): AuthApiResult<ListFamilyDto> =
        call("PATCH", "/lists/${path(listServerId)}/family/${path(familyId)}/role", accessToken,
            json.encodeToString(UpdateFamilyRoleRequest(role)))

    /**
     * accessMode, role and memberAccess go to UpdateFamilyAccessRequest by position, in that
     * order.
     */
    suspend fun updateListFamilyAccess(
        accessToken: String,
        listServerId: String,
        familyId: String,
        accessMode: String,
        role: String,
        memberAccess: List<FamilyMemberAccessConfig>
    ): AuthApiResult<ListFamilyDto> =
        call("PATCH", "/lists/${path(listServerId)}/family/${path(familyId)}/access", accessToken,
            json.encodeToString(UpdateFamilyAccessRequest(accessMode, role, memberAccess)))

    suspend fun removeListFamilyAccess(accessToken: String, listServerId: String, familyId: String): AuthApiResult<Boolean> =
        call("DELETE", "/lists/${path(listServerId)}/family/${path(familyId)}", accessToken)

    suspend fun getListFamily(accessToken: String, listServerId: String): AuthApiResult<ListFamilyDto> =
        call("GET", "/lists/${path(listServerId)}/family", accessToken)

    suspend fun getListAccess(accessToken: String, listServerId: String): AuthApiResult<ListAccessResponse> =
        call("GET", "/lists/${path(listServerId)}/access", accessToken)

    // ── Families ──

    /** Success(null) when the user is in no family. */
    suspend fun getCurrentFamily(accessToken: String): AuthApiResult<FamilyDetailDto?> =
        when (val result = call<FamilyDetailDto>("GET", "/families/current", accessToken)) {
            is AuthApiResult.Error -> if (result.code == "EMPTY_DATA") AuthApiResult.Success(null) else result
            else -> result
        }

    suspend fun getIncomingFamilyInvitations(accessToken: String): AuthApiResult<List<FamilyInvitationDto>> =
        call("GET", "/families/invitations/incoming", accessToken)

    /**
     * Returns the full detail of the new family, while a rename returns only the short FamilyDto.
     */
    suspend fun createFamily(accessToken: String, name: String): AuthApiResult<FamilyDetailDto> =
        call("POST", "/families", accessToken, json.encodeToString(CreateFamilyRequest(name)))

    suspend fun updateFamilyName(accessToken: String, familyId: String, name: String): AuthApiResult<FamilyDto> =
        call("PATCH", "/families/${path(familyId)}", accessToken, json.encodeToString(UpdateFamilyRequest(name)))

    suspend fun deleteFamily(accessToken: String, familyId: String): AuthApiResult<Boolean> =
        call("DELETE", "/families/${path(familyId)}", accessToken)

    /**
     * Leaving is a POST on the family; removing someone else is the DELETE below with their user
     * id.
     */
    suspend fun leaveFamily(accessToken: String, familyId: String): AuthApiResult<Boolean> =
        call("POST", "/families/${path(familyId)}/leave", accessToken)

    suspend fun removeFamilyMember(accessToken: String, familyId: String, userId: String): AuthApiResult<Boolean> =
        call("DELETE", "/families/${path(familyId)}/members/${path(userId)}", accessToken)

    /**
     * The new owner's id goes in the body; the reply is the family's updated detail.
     */
    suspend fun transferFamilyOwnership(accessToken: String, familyId: String, newOwnerUserId: String): AuthApiResult<FamilyDetailDto> =
        call("POST", "/families/${path(familyId)}/transfer-ownership", accessToken,
            json.encodeToString(TransferFamilyOwnershipRequest(newOwnerUserId)))

    /**
     * InviteFamilyMemberExecution takes friendUserId, familyId, this client and accessToken by
     * position, an order unlike this method's parameters; swapping the two ids would still
     * compile.
     */
    suspend fun inviteFamilyMember(accessToken: String, familyId: String, friendUserId: String): AuthApiResult<FamilyInvitationDto> =
        withContext(Dispatchers.IO) { InviteFamilyMemberExecution(friendUserId, familyId, this@AuthApiClient, accessToken)() }

    /**
     * Accepting returns the joined family's detail; declining returns only a success flag.
     */
    suspend fun acceptFamilyInvitation(accessToken: String, invitationId: String): AuthApiResult<FamilyDetailDto> =
        call("POST", "/families/invitations/${path(invitationId)}/accept", accessToken)

    suspend fun declineFamilyInvitation(accessToken: String, invitationId: String): AuthApiResult<Boolean> =
        call("POST", "/families/invitations/${path(invitationId)}/decline", accessToken)

    // ── Notifications and devices ──

    suspend fun getNotifications(accessToken: String, limit: Int, offset: Int): AuthApiResult<List<NotificationDto>> =
        call("GET", "/notifications?limit=$limit&offset=$offset", accessToken)

    suspend fun markNotificationRead(accessToken: String, notificationId: String): AuthApiResult<NotificationDto> =
        call("POST", "/notifications/${path(notificationId)}/read", accessToken)

    /**
     * The reply is decoded as a map of names to integer counts.
     */
    suspend fun markAllNotificationsRead(accessToken: String): AuthApiResult<Map<String, Int>> =
        call("POST", "/notifications/read-all", accessToken)

    suspend fun registerDeviceToken(accessToken: String, request: RegisterDeviceTokenRequest): AuthApiResult<DeviceTokenDto> =
        call("POST", "/devices", accessToken, json.encodeToString(request))

    /**
     * The device token is encoded as a single path segment, so a ':' in it becomes %3A.
     */
    suspend fun unregisterDeviceToken(accessToken: String, fcmToken: String): AuthApiResult<Boolean> =
        call("DELETE", "/devices/${path(fcmToken)}", accessToken)
}
