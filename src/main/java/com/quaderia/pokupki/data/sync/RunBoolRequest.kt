/*
 * Posts JSON and reduces the reply to a yes/no result: any 2xx status gives Success(true) without
 * inspecting the body, and other statuses become an Error taken from the server's error envelope
 * or, failing that, from the HTTP code.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import java.io.IOException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun AuthApiClient.runBoolRequest(
    url: String,
    payload: String,
): AuthApiResult<Boolean> {
    val request = Request.Builder()
        .url(url)
        .post(payload.toRequestBody(jsonMediaType))
        .build()

    return try {
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                AuthApiResult.Success(true)
            } else {
                // The Map type for data exists only so the envelope can decode; only its error
                // field is read.
                val parsed = try {
                    json.decodeFromString(
                        ApiResponse.serializer(
                            MapSerializer(String.serializer(), Boolean.serializer()),
                        ),
                        bodyString,
                    )
                } catch (e: Exception) {
                    null
                }

                // Example: a 403 with a non-JSON body gives HTTP_403 and "Ошибка запроса (403)".
                AuthApiResult.Error(
                    code = parsed?.error?.code ?: "HTTP_${response.code}",
                    message = parsed?.error?.message ?: "Ошибка запроса (${response.code})",
                )
            }
        }
    } catch (e: IOException) {
        // Connection and read failures are caught here, before the generic Exception clause.
        AuthApiResult.NetworkError(e.message ?: "Ошибка подключения к серверу")
    } catch (e: Exception) {
        AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
    }
}
