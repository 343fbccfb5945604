/*
 * Runs one prepared request for the two-factor login step and turns the reply into an
 * AuthApiResult holding an AuthResponse. The caller supplies the full URL, the method and the JSON
 * body. The reply envelope is decoded on success; on failure it is read only for an error code and
 * message.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.AuthResponse
import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class Login2FaRequestExecution(
    private val url: String,
    private val method: String,
    private val requestBody: String,
    private val client: AuthApiClient
) {

    suspend operator fun invoke(): AuthApiResult<AuthResponse> {
        val requestBuilder = Request.Builder()
            .url(url)
        // Matching is exact and case-sensitive. Only "POST" and "PATCH" attach the body; any other
        // value leaves OkHttp's default GET with no body.
        if (method == "POST") {
            requestBuilder.post(requestBody.toRequestBody(client.jsonMediaType))
        } else if (method == "PATCH") {
            requestBuilder.patch(requestBody.toRequestBody(client.jsonMediaType))
        }
        // Building the request happens outside the try below, so a malformed URL throws to the
        // caller instead of becoming a result.
        val request = requestBuilder.build()

        try {
            client.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                return if (response.isSuccessful) {
                    val apiResponse = client.json.decodeFromString(
                        ApiResponse.serializer(AuthResponse.serializer()),
                        body
                    )
                    // Success needs both a 2xx status and non-null data. A 2xx reply with null
                    // data gives EMPTY_DATA.
                    apiResponse.data?.let { AuthApiResult.Success(it) }
                        ?: AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
                } else {
                    // Example: a 401 whose body cannot be decoded yields code HTTP_401 and message
                    // "Ошибка запроса (401)".
                    val apiResponse = try {
                        client.json.decodeFromString(
                            ApiResponse.serializer(AuthResponse.serializer()),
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
            return AuthApiResult.NetworkError(e.message ?: "Ошибка подключения к серверу")
        } catch (e: Exception) {
            return AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
        }
    }
}
