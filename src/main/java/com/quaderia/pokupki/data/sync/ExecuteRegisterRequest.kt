/*
 * Sends a JSON body to the given URL on the IO dispatcher and turns the reply into an
 * AuthApiResult: parsed data on success, an error from the server or the HTTP status otherwise,
 * and NetworkError when the connection fails.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.AuthResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun AuthApiClient.executeRegisterRequest(
    url: String,
    method: String,
    body: String
): AuthApiResult<AuthResponse> = withContext(Dispatchers.IO) {
    val requestBuilder = Request.Builder().url(url)
    // Only POST and PATCH attach the body; any other method string leaves the builder at OkHttp's
    // default GET with no body.
    when (method) {
        "POST" -> requestBuilder.post(body.toRequestBody(jsonMediaType))
        "PATCH" -> requestBuilder.patch(body.toRequestBody(jsonMediaType))
    }

    try {
        client.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val parsed = json.decodeFromString(
                    ApiResponse.serializer(AuthResponse.serializer()),
                    responseBody
                )
                if (parsed.data != null) {
                    AuthApiResult.Success(parsed.data)
                } else {
                    AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
                }
            } else {
                // Error bodies are parsed leniently; if they are not the expected envelope, code
                // and message fall back to the status, so a 409 with plain text gives HTTP_409.
                val errorParsed = try {
                    json.decodeFromString(ApiResponse.serializer(AuthResponse.serializer()), responseBody)
                } catch (_: Exception) { null }

                AuthApiResult.Error(
                    errorParsed?.error?.code ?: "HTTP_${response.code}",
                    errorParsed?.error?.message ?: "Ошибка запроса (${response.code})"
                )
            }
        }
    } catch (e: IOException) {
        AuthApiResult.NetworkError(e.message ?: "Ошибка подключения к серверу")
    } catch (e: Exception) {
        // Other failures, including a success body that fails to decode, become UNKNOWN errors.
        AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
    }
}
