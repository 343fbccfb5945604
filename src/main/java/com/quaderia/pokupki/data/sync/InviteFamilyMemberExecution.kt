/*
 * Sends an invitation for one user to join a family as an authenticated POST and turns the outcome
 * into an AuthApiResult. The body is a serialized InviteFamilyMemberRequest, and the access token
 * goes in a bearer Authorization header. The reply is decoded as an ApiResponse envelope carrying
 * a FamilyInvitationDto. Two nested try blocks sort failures: building the request gives
 * CLIENT_ERROR, a network failure gives NetworkError, and any other failure during the call or
 * decoding gives UNKNOWN.
 */
package com.quaderia.pokupki.data.sync

import android.util.Log
import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.FamilyInvitationDto
import com.quaderia.pokupki.data.sync.model.InviteFamilyMemberRequest
import java.io.IOException
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the inputs for one invitation; each invoke builds and sends the same request again.
 */
internal class InviteFamilyMemberExecution(
    private val receiverUserId: String,
    private val familyId: String,
    private val client: AuthApiClient,
    private val accessToken: String
) {

    suspend operator fun invoke(): AuthApiResult<FamilyInvitationDto> {
        return try {
            Log.d("FamilyApi", "Invite family: targetUserId=$receiverUserId familyId=$familyId")
            val requestBody = client.json.encodeToString(InviteFamilyMemberRequest(receiverUserId))
            val request = Request.Builder()
                .url("${client.baseUrl}/api/v1/families/$familyId/invitations")
                .header("Authorization", "Bearer $accessToken")
                .post(requestBody.toRequestBody(client.jsonMediaType))
                .build()

            try {
                // use closes the response on every path, and the return inside it leaves invoke
                // directly, so the catches below only handle thrown exceptions.
                client.client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    Log.d("FamilyApi", "Response ${response.code} from ${request.url}")
                    // A 2xx reply whose envelope has null data becomes EMPTY_DATA, not Success. A
                    // 2xx body that fails to decode throws and ends up as UNKNOWN below.
                    return if (response.isSuccessful) {
                        val apiResponse = client.json.decodeFromString(
                            ApiResponse.serializer(FamilyInvitationDto.serializer()),
                            body
                        )
                        apiResponse.data?.let { AuthApiResult.Success(it) }
                            ?: AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
                    } else {
                        // Error bodies are decoded only to reuse the server's code and message. If
                        // decoding fails, a 404 gives code HTTP_404 and message "Ошибка запроса
                        // (404)".
                        val apiResponse = try {
                            client.json.decodeFromString(
                                ApiResponse.serializer(FamilyInvitationDto.serializer()),
                                body
                            )
                        } catch (_: Exception) {
                            null
                        }
                        AuthApiResult.Error(
                            code = apiResponse?.error?.code ?: "HTTP_${response.code}",
                            message = apiResponse?.error?.message ?: "Ошибка запроса (${response.code})"
                        )
                    }
                }
            } catch (e: IOException) {
                Log.e("FamilyApi", "Network error in executeAuthRequest", e)
                AuthApiResult.NetworkError(e.message ?: "Ошибка сети")
            } catch (e: Throwable) {
                Log.e("FamilyApi", "Throwable in executeAuthRequest", e)
                AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
            }
        } catch (e: Throwable) {
            Log.e("FamilyApi", "inviteFamilyMember error", e)
            AuthApiResult.Error("CLIENT_ERROR", e.message ?: "Ошибка формирования запроса")
        }
    }
}
