/*
 * Searches users by a text query using a bearer access token, returning the decoded list or an
 * AuthApiResult error.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.PublicUserDto
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

suspend fun AuthApiClient.searchUsers(
    query: String,
    limit: Int,
    accessToken: String
): AuthApiResult<List<PublicUserDto>> = withContext(Dispatchers.IO) {
    // The query is form-encoded so spaces and reserved characters don't break the query string, so
    // "anna k" becomes anna+k; limit is inserted unchanged.
    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    val request = Request.Builder()
        .url("${baseUrl}/api/v1/users/search?q=$encodedQuery&limit=$limit")
        .header("Authorization", "Bearer $accessToken")
        .get()
        .build()

    try {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val parsed = json.decodeFromString(
                    ApiResponse.serializer(ListSerializer(PublicUserDto.serializer())),
                    body
                )
                // A successful reply with null data is reported as an empty list, not as an error
                // as in the refresh and register calls.
                AuthApiResult.Success(parsed.data ?: emptyList())
            } else {
                val errorParsed = try {
                    json.decodeFromString(ApiResponse.serializer(ListSerializer(PublicUserDto.serializer())), body)
                } catch (_: Exception) { null }
                // Without a parseable error envelope the code is a fixed ERROR rather than the
                // HTTP status.
                AuthApiResult.Error(
                    errorParsed?.error?.code ?: "ERROR",
                    errorParsed?.error?.message ?: "Ошибка поиска пользователей"
                )
            }
        }
    } catch (e: IOException) {
        AuthApiResult.NetworkError(e.message ?: "Ошибка сети")
    } catch (e: Exception) {
        // A success body that fails to decode also ends up here as UNKNOWN.
        AuthApiResult.Error("UNKNOWN", e.message ?: "Неизвестная ошибка")
    }
}
