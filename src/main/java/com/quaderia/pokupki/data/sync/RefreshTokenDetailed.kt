/*
 * Exchanges a refresh token for new tokens by POSTing it as JSON to the auth refresh endpoint,
 * running the blocking call on the IO dispatcher. On success the response envelope is decoded into
 * a TokenResponse; any other outcome becomes an AuthApiResult error. Network failures and
 * unexpected exceptions are logged before they are mapped.
 */
package com.quaderia.pokupki.data.sync

import android.util.Log
import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.TokenResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AuthApiClient.refreshTokenDetailed(refreshToken: String): AuthApiResult<TokenResponse> = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("refreshToken", refreshToken)
    }.toString()

    val request = Request.Builder()
        .url("${baseUrl}/api/v1/auth/refresh")
        .post(body.toRequestBody(jsonMediaType))
        .build()

    try {
        // use closes the response after its body is read once into a string; a missing body is
        // treated as empty.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            Log.d("FamilyApi", "Response ${response.code} from ${request.url}")

            if (response.isSuccessful) {
                val parsed = json.decodeFromString(
                    ApiResponse.serializer(TokenResponse.serializer()),
                    responseBody
                )
                if (parsed.data != null) {
                    AuthApiResult.Success(parsed.data)
                } else {
                    AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
                }
            } else {
                // A non-success reply whose body is not the envelope still yields an error: a 401
                // with an HTML body gives code HTTP_401 and a message containing 401.
                val errorParsed = try {
                    json.decodeFromString(
                        ApiResponse.serializer(TokenResponse.serializer()),
                        responseBody
                    )
                } catch (_: Exception) { null }

                val errorCode = errorParsed?.error?.code ?: "HTTP_${response.code}"
                val errorMessage = errorParsed?.error?.message ?: "Ошибка запроса (${response.code})"
                AuthApiResult.Error(errorCode, errorMessage)
            }
        }
    } catch (e: IOException) {
        Log.e("FamilyApi", "Network error in executeAuthRequest", e)
        AuthApiResult.NetworkError(e.message ?: "Ошибка сети")
    } catch (e: Throwable) {
        Log.e("FamilyApi", "Throwable in executeAuthRequest", e)
        AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
    }
}
