/*
 * Performs a JSON API call whose reply is an envelope holding data or error, and decodes data as
 * the caller's type T. The method string chooses the body, and an optional token becomes a Bearer
 * header. Network and decoding failures are returned as an AuthApiResult rather than thrown.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import java.io.IOException
import kotlinx.serialization.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Inline with reified T so that serializer<T>() can resolve T's serializer at each call site. If T
 * is not serializable, that lookup throws inside the try and ends in the UNKNOWN branch.
 */
internal suspend inline fun <reified T> AuthApiClient.runRequest(
    url: String,
    method: String,
    payload: String,
    accessToken: String? = null,
): AuthApiResult<T> {
    val requestBuilder = Request.Builder().url(url)
    accessToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
    // Any other method is sent as the builder's default GET.
    when (method) {
        "POST" -> requestBuilder.post(payload.toRequestBody(jsonMediaType))
        "PATCH" -> requestBuilder.patch(payload.toRequestBody(jsonMediaType))
        "DELETE" -> requestBuilder.delete()
    }
    val request = requestBuilder.build()

    return try {
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                val parsed: ApiResponse<T> = json.decodeFromString(
                    ApiResponse.serializer(json.serializersModule.serializer<T>()),
                    bodyString,
                )
                // A 2xx reply whose data is null, such as {"data":null}, yields EMPTY_DATA rather
                // than Success.
                parsed.data?.let { AuthApiResult.Success(it) }
                    ?: AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
            } else {
                // Error bodies are decoded with the same envelope; if that fails, the result falls
                // back to the HTTP status.
                val parsedError: ApiResponse<T>? = try {
                    json.decodeFromString(
                        ApiResponse.serializer(json.serializersModule.serializer<T>()),
                        bodyString,
                    )
                } catch (e: Exception) {
                    null
                }

                AuthApiResult.Error(
                    code = parsedError?.error?.code ?: "HTTP_${response.code}",
                    message = parsedError?.error?.message ?: "Ошибка запроса (${response.code})",
                )
            }
        }
    } catch (e: IOException) {
        AuthApiResult.NetworkError(e.message ?: "Ошибка подключения к серверу")
    } catch (e: Exception) {
        AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
    }
}
