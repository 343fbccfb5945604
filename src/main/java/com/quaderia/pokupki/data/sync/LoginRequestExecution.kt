/*
 * Sends one prepared login request and maps the reply to an AuthApiResult holding an AuthResponse.
 * URL, method and JSON body come from the caller, and no Authorization header is added. The
 * ApiResponse envelope decides the result. Its data gives Success. Its error fields, when present,
 * give the code and message of an Error.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.AuthResponse
import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class LoginRequestExecution(
    private val url: String,
    private val method: String,
    private val requestBody: String,
    private val client: AuthApiClient
) {

    suspend operator fun invoke(): AuthApiResult<AuthResponse> {
        val requestBuilder = Request.Builder()
            .url(url)
        // Only the exact strings "POST" and "PATCH" carry the body; anything else, including
        // lowercase, is sent as a bodiless GET.
        if (method == "POST") {
            requestBuilder.post(requestBody.toRequestBody(client.jsonMediaType))
        } else if (method == "PATCH") {
            requestBuilder.patch(requestBody.toRequestBody(client.jsonMediaType))
        }
        // Any exception from building the request is thrown before the try and reaches the caller
        // unwrapped.
        val request = requestBuilder.build()

        try {
            // use closes the response even when the return below exits invoke from inside the
            // lambda.
            client.client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                return if (response.isSuccessful) {
                    val apiResponse = client.json.decodeFromString(
                        ApiResponse.serializer(AuthResponse.serializer()),
                        responseBody
                    )
                    apiResponse.data?.let { AuthApiResult.Success(it) }
                        ?: AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
                } else {
                    // A failed decode here is swallowed so the HTTP status still gives a result.
                    // For example, a 500 with an HTML body gives HTTP_500.
                    val apiResponse = try {
                        client.json.decodeFromString(
                            ApiResponse.serializer(AuthResponse.serializer()),
                            responseBody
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
            // IOException covers connection failures and timeouts; its own message wins over the
            // default text.
            return AuthApiResult.NetworkError(e.message ?: "Ошибка подключения к серверу")
        } catch (e: Exception) {
            return AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
        }
    }
}
