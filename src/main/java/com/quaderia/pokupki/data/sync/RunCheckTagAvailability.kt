/*
 * Asks the server with a GET whether a user tag is free and returns the decoded availability
 * record. Empty data, non-2xx replies and failures each map to a distinct result.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.TagAvailabilityDto
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request

internal suspend fun AuthApiClient.runCheckTagAvailability(tag: String): AuthApiResult<TagAvailabilityDto> {
    // Surrounding spaces and one leading @ are dropped, so " @shop_list " is sent as shop_list.
    val normalizedTag = tag.trim().removePrefix("@")
    // Encoded so characters such as / cannot split the path segment.
    val encodedTag = URLEncoder.encode(normalizedTag, "UTF-8")
    val url = "$baseUrl/api/v1/users/tag/$encodedTag/availability"
    val request = Request.Builder().url(url).get().build()

    return try {
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                val parsed = json.decodeFromString(
                    ApiResponse.serializer(TagAvailabilityDto.serializer()),
                    bodyString,
                )
                parsed.data?.let { AuthApiResult.Success(it) }
                    ?: AuthApiResult.Error("EMPTY_DATA", "Пустой ответ")
            } else {
                // Unlike runBoolRequest and runRequest, this ignores the server's error body and
                // returns a fixed code.
                AuthApiResult.Error("ERROR", "Ошибка проверки доступности тега")
            }
        }
    } catch (e: IOException) {
        AuthApiResult.NetworkError(e.message ?: "Ошибка сети")
    } catch (e: Exception) {
        AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
    }
}
