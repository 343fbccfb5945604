/*
 * Sends authenticated HTTP calls for the sync batch endpoint and for photo and avatar upload and
 * download, each carrying a bearer access token read from AuthTokenStorage. Each public call sends
 * its request with the stored token; when the server rejects it, the call asks the
 * RefreshTokenCoordinator for a new token and retries once. Sync outcomes map to SyncApiResult,
 * avatar uploads to AuthApiResult, photo uploads to a URL or null, and downloads to a Boolean.
 * Network work runs on Dispatchers.IO through one shared OkHttpClient, and only a sync whose
 * refresh reports the session revoked clears the stored tokens.
 */
package com.quaderia.pokupki.data.sync

import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.sync.model.ApiResponse
import com.quaderia.pokupki.data.sync.model.SyncBatchRequest
import com.quaderia.pokupki.data.sync.model.SyncBatchResponse
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Built with 20-second connect and read timeouts unless a client is supplied; an injected
 * coordinator replaces the default one.
 */
class SyncApiClient(
    private val tokenStorage: AuthTokenStorage,
    private val authApiClient: AuthApiClient,
    private val baseUrl: String = AuthApiClient.DEFAULT_BASE_URL,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val coordinator: RefreshTokenCoordinator? = null
) {
    /**
     * Lazy, so the default coordinator is built only on the first refresh, and one instance then
     * serves every call made on this client.
     */
    private val activeCoordinator by lazy {
        coordinator ?: RefreshTokenCoordinator(tokenStorage, authApiClient)
    }

    /**
     * ignoreUnknownKeys tolerates extra server fields, encodeDefaults sends request fields even
     * when they hold default values, and isLenient accepts loosely formatted JSON in responses.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun syncBatch(request: SyncBatchRequest): SyncApiResult {
        return withContext(Dispatchers.IO) {
            val initialToken = tokenStorage.getAccessToken()
            // With no stored token, a refresh happens before any sync request: a transient failure
            // becomes NetworkError and a revoked session becomes AuthError, and the endpoint is
            // not called.
            val currentToken = if (initialToken.isNullOrBlank()) {
                when (val refreshResult = activeCoordinator.forceRefresh()) {
                    is RefreshTokenCoordinator.RefreshResult.Success -> refreshResult.accessToken
                    is RefreshTokenCoordinator.RefreshResult.TransientError -> return@withContext SyncApiResult.NetworkError("Сеть недоступна: ${refreshResult.message}")
                    is RefreshTokenCoordinator.RefreshResult.SessionRevoked -> return@withContext SyncApiResult.AuthError("Пользователь не авторизован")
                }
            } else {
                initialToken
            }

            val result = executeSyncCall(currentToken, request)
            if (result is SyncApiResult.AuthError) {
                // The rejected token is handed to the coordinator, and only one retry is made; if
                // the retried call also fails auth, that second AuthError is returned unchanged.
                when (val refreshResult = activeCoordinator.forceRefresh(currentToken)) {
                    is RefreshTokenCoordinator.RefreshResult.Success -> {
                        executeSyncCall(refreshResult.accessToken, request)
                    }
                    is RefreshTokenCoordinator.RefreshResult.TransientError -> {
                        // Tokens are kept on a transient refresh failure, so a later sync can try
                        // again with the same session.
                        SyncLog.w("SyncApiClient", "Sync batch 401 refresh transient failure: ${refreshResult.message}. Keeping auth.")
                        SyncApiResult.NetworkError("Временная ошибка сети при синхронизации")
                    }
                    is RefreshTokenCoordinator.RefreshResult.SessionRevoked -> {
                        SyncLog.e("SyncApiClient", "Session permanently revoked: ${refreshResult.message}. Clearing tokens.")
                        // A revoked session clears the tokens, and the first AuthError is returned
                        // so callers still see the auth failure.
                        tokenStorage.clearTokens()
                        result
                    }
                }
            } else {
                result
            }
        }
    }

    /**
     * Blocking call, used only inside syncBatch's IO context; every HTTP status and caught
     * exception is mapped to a SyncApiResult.
     */
    private fun executeSyncCall(accessToken: String, request: SyncBatchRequest): SyncApiResult {
        val bodyJson = json.encodeToString(SyncBatchRequest.serializer(), request)
        val body = bodyJson.toRequestBody(jsonMediaType)
        val url = "$baseUrl/api/v1/sync/batch"

        // Builds one log line per mutation from whichever of title, name, listId and categoryId
        // appear in the payload.
        val mutationLogs = request.mutations.map { mutation ->
            val payload = mutation.payload
            val listId = payload["listId"]?.jsonPrimitive?.contentOrNull
            val catId = payload["categoryId"]?.jsonPrimitive?.contentOrNull
            val name = payload["name"]?.jsonPrimitive?.contentOrNull
            val title = payload["title"]?.jsonPrimitive?.contentOrNull
            
            // Example: title "Milk" and listId "7" give "title=Milk, listId=7, ", which trimEnd
            // cuts to "title=Milk, listId=7".
            val extra = buildString {
                if (title != null) append("title=$title, ")
                if (name != null) append("name=$name, ")
                if (listId != null) append("listId=$listId, ")
                if (catId != null) append("$catId, ")
            }.trimEnd(',', ' ')
            
            // A mutation with none of those fields gets no parenthesised part.
            val detail = if (extra.isNotEmpty()) " ($extra)" else ""
            "${mutation.entityType} ${mutation.operation}${mutation.entityId}$detail]"
        }
        SyncLog.d("SyncApiClient", "==> POST $url | Mutations count: ${request.mutations.size} | lastSeq: ${request.lastSyncedSequence}")
        if (mutationLogs.isNotEmpty()) {
            SyncLog.d("SyncApiClient", "    Mutations details: $mutationLogs")
        }

        val httpRequest = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .post(body)
            .build()

        try {
            client.newCall(httpRequest).execute().use { response ->
                val httpCode = response.code
                // The body is read once into a string and reused for logging and decoding; a
                // missing body counts as empty.
                val rawBody = response.body?.string() ?: ""
                // A 600-character body is logged as its first 500 characters followed by "...".
                val truncatedBody = if (rawBody.length > 500) rawBody.take(500) + "..." else rawBody
                SyncLog.d("SyncApiClient", "<== HTTP $httpCode from $url | Body: $truncatedBody")

                when (httpCode) {
                    200 -> {
                        // A 200 can still be a failure: when the success flag is false or data is
                        // null, it becomes ServerError(200) with the server's message or a fixed
                        // fallback.
                        if (rawBody.isNotBlank()) {
                            val apiResponse = json.decodeFromString(ApiResponse.serializer(SyncBatchResponse.serializer()), rawBody)
                            val batchResponse = apiResponse.data
                            
                            if (apiResponse.success && batchResponse != null) {
                                SyncLog.d("SyncApiClient", "Sync SUCCESS: ${batchResponse.acknowledgements.size} acks, ${batchResponse.events.size} events, latestSeq=${batchResponse.latestSequence}")
                                return SyncApiResult.Success(batchResponse)
                            } else {
                                val errMsg = apiResponse.error?.message ?: "Ошибка сервера"
                                SyncLog.e("SyncApiClient", "Sync FAILED in response: $errMsg")
                                return SyncApiResult.ServerError(200, errMsg)
                            }
                        } else {
                            SyncLog.e("SyncApiClient", "HTTP 200 with empty body")
                            return SyncApiResult.ServerError(200, "Пустое тело ответа")
                        }
                    }
                    // 403 is treated like 401, so syncBatch also attempts a token refresh on 403.
                    401, 403 -> {
                        SyncLog.e("SyncApiClient", "Sync AUTH ERROR HTTP $httpCode: $rawBody")
                        return SyncApiResult.AuthError("Ошибка авторизации: HTTP $httpCode")
                    }
                    else -> {
                        SyncLog.e("SyncApiClient", "Sync SERVER ERROR HTTP $httpCode: $rawBody")
                        // Every other status, redirects that are not followed included, yields
                        // ServerError carrying the code and the raw body.
                        return SyncApiResult.ServerError(httpCode, "Сервер вернул код $httpCode: $rawBody")
                    }
                }
            }
        } catch (e: IOException) {
            // Connection, timeout and other I/O failures map to NetworkError.
            SyncLog.e("SyncApiClient", "Sync NETWORK ERROR: ${e.message}", e)
            return SyncApiResult.NetworkError("Сетевая ошибка при синхронизации: ${e.message}")
        } catch (e: Exception) {
            // Any other exception, such as a JSON decode failure on a 200 body, is also reported
            // as NetworkError, not ServerError.
            SyncLog.e("SyncApiClient", "Sync UNEXPECTED ERROR: ${e.message}", e)
            return SyncApiResult.NetworkError("Непредвиденная ошибка синхронизации: ${e.message}")
        }
    }

    /**
     * Only blankness is checked, so a stored but expired token is returned and left for the server
     * to reject with 401.
     */
    suspend fun getValidAccessToken(): String? {
        val token = tokenStorage.getAccessToken()
        if (!token.isNullOrBlank()) return token
        return refreshAccessToken()
    }

    /**
     * TransientError and SessionRevoked both collapse to null, so callers cannot tell them apart,
     * and no tokens are cleared here.
     */
    suspend fun refreshAccessToken(): String? {
        return when (val result = activeCoordinator.forceRefresh()) {
            is RefreshTokenCoordinator.RefreshResult.Success -> result.accessToken
            else -> null
        }
    }

    /**
     * Returns the URL found at data.url in the response, or null on no token, failed refresh,
     * non-2xx status or any exception.
     */
    suspend fun uploadPhoto(file: File, namespace: String = "items"): String? = withContext(Dispatchers.IO) {
        val token = getValidAccessToken()
        if (token == null) {
            SyncLog.w("SyncApiClient", "Photo upload skipped: user is not authenticated")
            return@withContext null
        }

        // Example: "IMG.PNG" lowercases to "png" and is sent as image/png; a file with no
        // extension is sent as octet-stream, and any other extension as image/jpeg.
        val mediaType = when (file.extension.lowercase()) {
            "png" -> "image/png".toMediaType()
            "" -> "application/octet-stream".toMediaType()
            else -> "image/jpeg".toMediaType()
        }

        try {
            // The request is rebuilt on retry because the token lives in its header; the file body
            // is read from disk again for each send.
            var requestResponse = client.newCall(buildUploadRequest(file, mediaType, namespace, token)).execute()
            if (requestResponse.code == 401) {
                // The 401 response is closed before the retry so its connection is released.
                requestResponse.close()
                SyncLog.i("SyncApiClient", "Photo upload received 401, attempting token refresh...")
                val newToken = refreshAccessToken()
                if (newToken != null) {
                    requestResponse = client.newCall(buildUploadRequest(file, mediaType, namespace, newToken)).execute()
                } else {
                    SyncLog.w("SyncApiClient", "Token refresh failed during photo upload")
                    return@withContext null
                }
            }

            // use closes whichever response is final, the first or the retried one.
            requestResponse.use { response ->
                if (response.isSuccessful) {
                    // A missing body returns null, and so does a 2xx JSON body with no data.url
                    // string.
                    val rawBody = response.body?.string() ?: return@withContext null
                    val element = json.parseToJsonElement(rawBody)
                    val remoteUrl = element.jsonObject["data"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                    SyncLog.d("SyncApiClient", "Photo upload success: url=$remoteUrl, file=${file.name}, size=${file.length()} bytes")
                    return@withContext remoteUrl
                } else {
                    // Only the first 200 characters of the error body are logged.
                    val errorBody = response.body?.string()?.take(200)
                    SyncLog.w("SyncApiClient", "Photo upload failed: HTTP ${response.code}, body=$errorBody, file=${file.name}")
                }
            }
        } catch (e: Exception) {
            // JSON parse failures on a 2xx body also end up here and lead to null.
            SyncLog.e("SyncApiClient", "Photo upload exception for file=${file.name}: ${e.message}", e)
        }
        // Reached after a non-2xx response or a caught exception.
        return@withContext null
    }

    private fun buildUploadRequest(file: File, mediaType: MediaType, namespace: String, token: String): Request {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mediaType))
            .build()
        val normalizedBaseUrl = baseUrl.trim()
        // A blank namespace and "items" both omit the query parameter; namespace "avatars" yields
        // the upload path with "?namespace=avatars".
        val urlWithNamespace = if (namespace.isNotBlank() && namespace != "items") {
            "$normalizedBaseUrl/api/v1/media/upload?namespace=$namespace"
        } else {
            "$normalizedBaseUrl/api/v1/media/upload"
        }
        return Request.Builder()
            .url(urlWithNamespace)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(requestBody)
            .build()
    }

    /**
     * Unlike uploadPhoto, no refresh is attempted before the first call: a null stored token gives
     * Error("UNAUTHORIZED") at once.
     */
    suspend fun uploadAvatar(file: File): AuthApiResult<String> =
        withContext(Dispatchers.IO) {
            val token = tokenStorage.getAccessToken()
                ?: return@withContext AuthApiResult.Error("UNAUTHORIZED", "Сессия истекла. Войдите снова.")

            val mediaType = when (file.extension.lowercase()) {
                "png" -> "image/png".toMediaType()
                "" -> "application/octet-stream".toMediaType()
                else -> "image/jpeg".toMediaType()
            }

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mediaType))
                .build()

            val normalizedBaseUrl = baseUrl.trim()
            val url = "$normalizedBaseUrl/api/v1/users/me/avatar"

            try {
                // The same request body is reused for the retry, since it reads the file again on
                // each send.
                var requestResponse = client.newCall(buildRequest(url, requestBody, token)).execute()
                if (requestResponse.code == 401) {
                    requestResponse.close()
                    // A failed refresh ends the call with Error("401") and no second request.
                    val newToken = refreshAccessToken()
                        ?: return@withContext AuthApiResult.Error("401", "Сессия истекла. Войдите снова.")
                    requestResponse = client.newCall(buildRequest(url, requestBody, newToken)).execute()
                }

                requestResponse.use { response ->
                    return@withContext when (response.code) {
                        200 -> {
                            val raw = response.body?.string()
                                ?: return@withContext AuthApiResult.Error("EMPTY_RESPONSE", "Не удалось сохранить фото. Попробуйте ещё раз.")
                            val element = json.parseToJsonElement(raw)
                            val avatarUrl = element.jsonObject["data"]?.jsonObject?.get("avatarUrl")?.jsonPrimitive?.contentOrNull
                            if (avatarUrl != null) {
                                AuthApiResult.Success(avatarUrl)
                            } else {
                                AuthApiResult.Error("NO_URL", "Не удалось сохранить фото. Попробуйте ещё раз.")
                            }
                        }
                        // Reached when the retried request is still rejected with 401.
                        401 -> AuthApiResult.Error("401", "Сессия истекла. Войдите снова.")
                        // 413 and 415 get their own user-facing messages; any other code becomes a
                        // generic error carrying the numeric code.
                        413 -> AuthApiResult.Error("413", "Фото слишком большое")
                        415 -> AuthApiResult.Error("415", "Этот формат изображения не поддерживается")
                        else -> AuthApiResult.Error(response.code.toString(), "Не удалось сохранить фото. Попробуйте ещё раз.")
                    }
                }
            } catch (_: Exception) {
                // Every exception, I/O or JSON parsing, maps to NetworkError with one message.
                return@withContext AuthApiResult.NetworkError("Не удалось сохранить фото. Проверьте подключение к сети.")
            }
        }

    /**
     * Shared by uploadAvatar for both the first attempt and the retry.
     */
    private fun buildRequest(url: String, body: RequestBody, token: String): Request =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body)
            .build()

    /**
     * Scheme, host and port must all match. An https URL with no explicit port matches one written
     * with port 443, because HttpUrl fills in the default port. If either URL fails to parse, the
     * result is false and the token is withheld.
     */
    private fun isBaseUrlOrigin(url: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val base = baseUrl.trim().toHttpUrlOrNull() ?: return false
        return target.scheme == base.scheme && target.host == base.host && target.port == base.port
    }

    /**
     * Example: "media/a.jpg" and "/media/a.jpg" both resolve to the trimmed base URL followed by
     * "/media/a.jpg"; absolute http or https URLs are used unchanged.
     */
    suspend fun downloadPhoto(remoteUrl: String, destinationFile: File): Boolean = withContext(Dispatchers.IO) {
        val normalizedBaseUrl = baseUrl.trim()
        // Relative paths are resolved against the base URL
        val url = if (!remoteUrl.startsWith("http://", ignoreCase = true) && !remoteUrl.startsWith("https://", ignoreCase = true)) {
            "$normalizedBaseUrl${if (remoteUrl.startsWith("/")) remoteUrl else "/$remoteUrl"}"
        } else {
            remoteUrl
        }
        // A null or blank token means the first request goes out without an Authorization header.
        val token = tokenStorage.getAccessToken()
        // The access token is only sent to the API origin itself
        val sendsToken = isBaseUrlOrigin(url)

        // Captures url and sendsToken, so the retry targets the same URL under the same origin
        // rule.
        fun buildDownloadRequest(accessToken: String?): Request {
            val builder = Request.Builder().url(url)
            if (sendsToken && !accessToken.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $accessToken")
            }
            return builder.build()
        }

        try {
            var requestResponse = client.newCall(buildDownloadRequest(token)).execute()
            // Refresh is attempted only for the API origin, so a 401 from any other host is simply
            // treated as a failure. If the refresh returns null, no retry is made and the download
            // reports false.
            if (requestResponse.code == 401 && sendsToken) {
                requestResponse.close()
                SyncLog.i("SyncApiClient", "Photo download received 401, attempting token refresh...")
                val newToken = refreshAccessToken()
                if (newToken != null) {
                    requestResponse = client.newCall(buildDownloadRequest(newToken)).execute()
                }
            }
            requestResponse.use { response ->
                if (!response.isSuccessful) {
                    SyncLog.w("SyncApiClient", "Photo download failed: HTTP ${response.code}, url=$url, dest=${destinationFile.name}")
                    // Returning false from use makes it the value of the try block, and so the
                    // function's result.
                    return@use false
                }
                // The whole body is buffered in memory before anything is written.
                val bytes = response.body?.bytes()
                if (bytes == null) return@use false
                // An empty body counts as failure, so no zero-length file is written.
                if (bytes.isEmpty()) {
                    SyncLog.w("SyncApiClient", "Photo download returned 0 bytes: url=$url")
                    return@use false
                }
                // Missing parent directories are created, and writeBytes replaces any existing
                // file at the destination.
                destinationFile.parentFile?.mkdirs()
                destinationFile.writeBytes(bytes)
                SyncLog.d("SyncApiClient", "Photo download success: HTTP ${response.code}, size=${bytes.size} bytes -> ${destinationFile.absolutePath}")
                return@withContext true
            }
        } catch (e: Exception) {
            // Network, parsing and file-write exceptions all report false.
            SyncLog.e("SyncApiClient", "Photo download exception for url=$url, dest=${destinationFile.name}: ${e.message}", e)
            return@withContext false
        }
    }
}
