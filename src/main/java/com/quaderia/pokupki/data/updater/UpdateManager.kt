/*
 * Checks a remote JSON manifest for a newer build, downloads the APK it names while hashing it,
 * then validates that archive against the installed app and hands it to the system installer
 * through a FileProvider URI. The steps run in order: checkForUpdate stores a newer manifest in
 * availableUpdate, downloadApk streams that manifest's APK into cache/updates and emits progress,
 * and startApkInstallation validates the file again before launching the installer. Shared state
 * is the last-check timestamp in private SharedPreferences and the availableUpdate StateFlow.
 * Every version comparison uses the fixed build code 104.
 */
package com.quaderia.pokupki.data.updater

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Callers may pass their own OkHttpClient. The default waits 15 s to connect and 60 s for each
 * read, so a stalled download fails with an IOException instead of hanging.
 */
class UpdateManager(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
) {
    companion object {
        private const val TAG = "UpdateManager"
        private const val KEY_LAST_CHECK_TIME = "last_update_check_time"
        /**
         * 6 * 60 * 60 * 1000 = 21,600,000 ms. It gates only automatic checks; forceManual bypasses
         * it.
         */
        private const val AUTO_CHECK_COOLDOWN_MS = 6 * 60 * 60 * 1000L // 6 hours

        // Release certificate SHA-256
        const val PRODUCTION_CERT_SHA256 = "2dd228383a53fbd9cc640324cf70ed33812a278124c66325d3fd699b76d0fb07"

        // Debug certificate SHA-256
        const val DEBUG_CERT_SHA256 = "b0218d5a75927c00c395b492cda03ea1eacbd9397bfee81b88906960820c92d1"
    }

    /**
     * ignoreUnknownKeys lets the manifest gain new fields without breaking decoding. isLenient
     * also accepts loosely formatted JSON such as unquoted keys.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val prefs: SharedPreferences = context.getSharedPreferences("pokupki_updater_prefs", Context.MODE_PRIVATE)

    /**
     * Holds the manifest from the last completed check when it is newer than this build. It is
     * reset to null when the server reports nothing newer. Failed checks and cooldown skips leave
     * it unchanged.
     */
    private val _availableUpdate = MutableStateFlow<UpdateManifest?>(null)
    val availableUpdate: StateFlow<UpdateManifest?> = _availableUpdate.asStateFlow()

    /**
     * 1. Check for update. If forceManual is false, respects 6-hour cooldown.
     */
    suspend fun checkForUpdate(forceManual: Boolean = false): UpdateCheckResult = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Defaults to 0 when no check has completed, so the first automatic check always passes
        // the cooldown.
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)

        // Check cooldown unless manual
        if (!forceManual && now - lastCheck < AUTO_CHECK_COOLDOWN_MS) {
            Log.d(TAG, "Automatic check skipped due to cooldown")
            // A skipped check returns the same UpToDate value as a real check, and it does not
            // clear a manifest already stored in availableUpdate.
            return@withContext UpdateCheckResult.UpToDate
        }

        // The JVM system property pokupki.updateHost points the check at another host, such as
        // the stand-in in stubs/.
        val primaryUrl = (System.getProperty("pokupki.updateHost") ?: "https://updates.example") + "/downloads/latest.json"

        // Try primary manifest URL, then fallback
        val manifest = fetchManifest(primaryUrl)
            ?: run {
                val fallback = "https://mirror.example/downloads/latest.json"
                // The mirror is skipped when the property already points the primary URL at it, so
                // the same URL is not requested twice.
                if (fallback.isNotBlank() && fallback != primaryUrl) {
                    Log.d(TAG, "Primary manifest URL failed, trying fallback: $fallback")
                    fetchManifest(fallback)
                } else null
            }
            ?: return@withContext UpdateCheckResult.Error("Не удалось получить информацию об обновлении")

        // The time is stored only after a manifest is decoded, so a failed check does not start
        // the cooldown. Example: a success at 10:00 means an automatic call at 14:00 is skipped (4
        // h < 6 h), while one at 16:01 runs.
        prefs.edit().putLong(KEY_LAST_CHECK_TIME, now).apply()

        // 104 is the version code of this build
        Log.i(TAG, "Update check result: serverCode=${manifest.versionCode}, appCode=104")

        // The comparison is strict, so a manifest with code 104 counts as up to date and clears
        // availableUpdate.
        if (manifest.versionCode > 104) {
            _availableUpdate.value = manifest
            UpdateCheckResult.UpdateAvailable(manifest)
        } else {
            _availableUpdate.value = null
            UpdateCheckResult.UpToDate
        }
    }

    /**
     * Returns null for a non-2xx status, a missing body, a network failure or undecodable JSON,
     * which lets checkForUpdate move on to the mirror. The call blocks, so it relies on the IO
     * dispatcher set by checkForUpdate.
     */
    private fun fetchManifest(urlStr: String): UpdateManifest? {
        return try {
            val request = Request.Builder()
                .url(urlStr)
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Manifest request to $urlStr returned HTTP ${response.code}")
                    // Because use is inline, this returns from fetchManifest itself after the
                    // response is closed.
                    return null
                }
                response.body?.string()?.let {
                    json.decodeFromString<UpdateManifest>(it)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception fetching manifest from $urlStr: ${e.message}")
            null
        }
    }

    /**
     * 2. Downloads APK file from manifest location with SHA-256 verification.
     */
    fun downloadApk(manifest: UpdateManifest): Flow<DownloadState> = flow {
        // Emits zero progress before any disk or network work, so collectors can show the download
        // state at once.
        emit(DownloadState.Downloading(0L, manifest.sizeBytes, 0))

        // Cache updates subdirectory
        val cacheDir = File(context.cacheDir, "updates")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // The file name depends only on versionName, so manifests that share a name reuse one
        // file; the hash check below decides whether it can be kept.
        val apkFile = File(cacheDir, "avoska-${manifest.versionName}.apk")

        // Check if file already exists and is valid
        if (apkFile.exists() && apkFile.length() > 0) {
            val existingSha = calculateSha256(apkFile)
            if (existingSha.equals(manifest.sha256, ignoreCase = true)) {
                Log.i(TAG, "Cached APK matches expected SHA-256, reusing file")
                emit(DownloadState.Completed(apkFile, manifest))
                return@flow
            } else {
                apkFile.delete()
            }
        }

        // Try primary URL then fallback
        val urlsToTry = listOfNotNull(
            manifest.apkUrl,
            if (manifest.apkUrl.contains("updates.example")) {
                manifest.apkUrl.replace("updates.example", "mirror.example")
            } else null
        ).distinct()

        // Overwritten by each failed URL, so the final Error reports the reason from the last
        // attempt.
        var lastError: String = "Не удалось скачать файл обновления"

        for (urlToTry in urlsToTry) {
            try {
                val request = Request.Builder()
                    .url(urlToTry)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        lastError = "Сервер вернул ошибку ${response.code} при скачивании APK"
                        // return@use leaves only the response block: the response is closed and
                        // the loop moves to the next URL.
                        return@use
                    }

                    val responseBody = response.body ?: run {
                        lastError = "Пустой ответ от сервера"
                        return@use
                    }

                    // contentLength() is -1 when the server sends no length, so the manifest size
                    // is used instead.
                    val totalLength = if (responseBody.contentLength() > 0) {
                        responseBody.contentLength()
                    } else {
                        manifest.sizeBytes
                    }

                    // The digest is updated while streaming, so the file never has to be read a
                    // second time.
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(8192)
                    var bytesRead = 0L
                    var lastProgress = -1

                    responseBody.byteStream().use { inputStream ->
                        apkFile.outputStream().use { outputStream ->
                            var read: Int
                            while (inputStream.read(buffer).also { read = it } != -1) {
                                outputStream.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                bytesRead += read

                                // Example: 4,096,000 of 8,192,000 bytes gives 50. coerceIn keeps
                                // the value at 100 if more bytes arrive than expected, and
                                // progress stays 0 when no total is known.
                                val progress = if (totalLength > 0) {
                                    ((bytesRead * 100) / totalLength).toInt().coerceIn(0, 100)
                                } else {
                                    0
                                }
                                // Emits only when the whole-percent value changes, so a download
                                // produces at most 101 progress states instead of one per 8 KB
                                // buffer.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    emit(DownloadState.Downloading(bytesRead, totalLength, progress))
                                }
                            }
                            outputStream.flush()
                        }
                    }

                    // Lowercase hex with two digits per byte gives 64 characters; the comparison
                    // below ignores case.
                    val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                    Log.i(TAG, "Downloaded APK size: $bytesRead bytes, computed SHA-256: $actualSha")

                    if (!actualSha.equals(manifest.sha256, ignoreCase = true)) {
                        Log.e(TAG, "SHA-256 mismatch! Expected: ${manifest.sha256}, Got: $actualSha")
                        // The file is deleted on a mismatch, so a later call cannot reuse it from
                        // the cache.
                        apkFile.delete()
                        lastError = "Контрольная сумма APK не совпала. Файл повреждён."
                        return@use
                    }

                    emit(DownloadState.Completed(apkFile, manifest))
                    // return@flow ends the whole flow, so no further URL is tried and no Error is
                    // emitted.
                    return@flow
                }
            } catch (e: IOException) {
                Log.w(TAG, "Network error downloading APK from $urlToTry: ${e.message}")
                // Deletes a partly written file before the next URL opens a new output stream on
                // the same path.
                apkFile.delete()
                lastError = "Ошибка сети при скачивании: ${e.message}"
            } catch (e: CancellationException) {
                // The collector is gone: no other URL is tried.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error downloading APK from $urlToTry", e)
                apkFile.delete()
                lastError = "Ошибка: ${e.message}"
            }
        }

        // Reached only after every URL has failed.
        emit(DownloadState.Error(lastError))
    }.flowOn(Dispatchers.IO)

    /**
     * 3. Whether this app is allowed to request package installs.
     */
    fun canInstallPackages(): Boolean {
        // Reflects whether the user has allowed this app to install unknown apps.
        // openInstallPermissionSettings leads the user to that switch.
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Opens system android unknown sources setting prompt.
     */
    fun openInstallPermissionSettings(context: Context) {
        // Failures, such as no activity handling the settings action, are only logged, so the
        // caller gets no signal.
        try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // Needed because the given context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open install permission settings", e)
        }
    }

    /**
     * Verify Downloaded APK Package. Returns validation status.
     */
    fun validateDownloadedApk(apkFile: File): ApkValidationResult {
        // A missing file and an empty file are both reported as FileNotFound.
        if (!apkFile.exists() || apkFile.length() == 0L) {
            return ApkValidationResult.FileNotFound
        }

        val pm = context.packageManager
        // Each API level uses its own flag form: PackageInfoFlags on 33+, signing certificates on
        // 28+, and legacy signatures below that. A null result or an exception both become
        // CorruptedArchive.
        val archiveInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed reading package archive info", e)
            null
        } ?: return ApkValidationResult.CorruptedArchive("Не удалось прочитать пакет APK")

        // 1. Check package name
        if (archiveInfo.packageName != context.packageName) {
            return ApkValidationResult.PackageMismatch(archiveInfo.packageName ?: "unknown")
        }

        // 2. Check version code
        val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.versionCode.toLong()
        }

        // 104 is the version code of this build
        if (appVersionCode <= 104L) {
            // Uses the same rule as checkForUpdate: only codes above 104 pass, so 104 itself is
            // reported as DowngradeOrSame.
            return ApkValidationResult.DowngradeOrSame(appVersionCode)
        }

        // 3. Verify signature fingerprints
        val currentAppSignatures = getCurrentAppSignatures()
        val apkSignatures = getArchiveSignatures(archiveInfo)

        // Signatures are compared only when both lists are non-empty. If either side could not be
        // read, this check is skipped and the APK goes on to Valid.
        if (currentAppSignatures.isNotEmpty() && apkSignatures.isNotEmpty()) {
            // Check if signatures intersect
            val hasMatch = currentAppSignatures.any { cs -> apkSignatures.any { ac -> cs.equals(ac, ignoreCase = true) } }
            if (!hasMatch) {
                // These flags only describe the mismatch. startApkInstallation reports
                // debug-to-release when both are true.
                val isCurrentDebug = currentAppSignatures.any { it.equals(DEBUG_CERT_SHA256, ignoreCase = true) }
                val isApkRelease = apkSignatures.any { it.equals(PRODUCTION_CERT_SHA256, ignoreCase = true) }

                Log.w(TAG, "Signature mismatch detected: current=$currentAppSignatures, apk=$apkSignatures")
                return ApkValidationResult.SignatureMismatch(isCurrentDebug = isCurrentDebug, isApkRelease = isApkRelease)
            }
        }

        // A missing versionName becomes an empty string. The code comes from the archive itself,
        // not from the manifest.
        return ApkValidationResult.Valid(archiveInfo.versionName ?: "", appVersionCode)
    }

    /**
     * Reads this installed app's certificates with the same API-level split and hashes them
     * through getArchiveSignatures. Any failure yields an empty list, which turns off the
     * comparison in validateDownloadedApk.
     */
    private fun getCurrentAppSignatures(): List<String> {
        return try {
            val pm = context.packageManager
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            }
            getArchiveSignatures(packageInfo!!)
        } catch (e: Exception) {
            Log.w(TAG, "Failed retrieving current app signatures", e)
            emptyList()
        }
    }

    /**
     * On API 28+ it takes all current signers when there are several, otherwise the certificate
     * history. It falls back to the deprecated signatures array when that left nothing. Each
     * certificate's encoded bytes are SHA-256 hashed to lowercase hex, in the same order.
     */
    private fun getArchiveSignatures(packageInfo: PackageInfo): List<String> {
        val signatures = mutableListOf<Signature>()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.let { signingInfo ->
                if (signingInfo.hasMultipleSigners()) {
                    signatures.addAll(signingInfo.apkContentsSigners)
                } else {
                    signatures.addAll(signingInfo.signingCertificateHistory ?: emptyArray())
                }
            }
        }

        if (signatures.isEmpty()) {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.let { signatures.addAll(it) }
        }

        return signatures.map { sig ->
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(sig.toByteArray())
            hash.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * 4. Trigger Installation intent.
     */
    fun startApkInstallation(context: Context, apkFile: File): InstallResult {
        // Checked before validation, so a missing permission is reported even when the file is
        // invalid.
        if (!canInstallPackages()) {
            return InstallResult.PermissionRequired
        }

        // Validation runs again here, so the file is checked at install time and not only after
        // download.
        val validation = validateDownloadedApk(apkFile)
        if (validation is ApkValidationResult.SignatureMismatch) {
            Log.e(TAG, "Blocking installation due to signature mismatch")
            // isDebugToRelease is true only when this app has the debug fingerprint and the APK
            // has the production one.
            return InstallResult.IncompatibleSignature(validation.isCurrentDebug && validation.isApkRelease)
        }
        if (validation is ApkValidationResult.PackageMismatch) {
            return InstallResult.Error("Пакет обновления предназначен для другого приложения (${validation.apkPackage})")
        }
        if (validation is ApkValidationResult.CorruptedArchive) {
            return InstallResult.Error("Файл обновления поврежден или не может быть прочитан")
        }
        if (validation is ApkValidationResult.DowngradeOrSame) {
            return InstallResult.Error("Версия в установочном файле (${validation.apkVersionCode}) не новее текущей")
        }
        if (validation is ApkValidationResult.FileNotFound) {
            return InstallResult.Error("Файл обновления не найден")
        }

        return try {
            // The authority must match a FileProvider configured as <package>.fileprovider with a
            // path that covers the file. Otherwise getUriForFile throws, and the catch below
            // returns Error.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without direct file
                // access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(installIntent)
            // Success means the installer was started, not that installation finished.
            InstallResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch package installer", e)
            InstallResult.Error("Не удалось запустить установщик: ${e.message}")
        }
    }

    /**
     * Results are checked in order: file, archive readability, package name, version, then
     * signatures. The first failing check decides the result.
     */
    sealed class ApkValidationResult {
        object FileNotFound : ApkValidationResult()
        data class CorruptedArchive(val message: String) : ApkValidationResult()
        data class PackageMismatch(val apkPackage: String) : ApkValidationResult()
        data class DowngradeOrSame(val apkVersionCode: Long) : ApkValidationResult()
        data class SignatureMismatch(val isCurrentDebug: Boolean, val isApkRelease: Boolean) : ApkValidationResult()
        data class Valid(val versionName: String, val versionCode: Long) : ApkValidationResult()
    }

    /**
     * Only Success means an installer activity was started. Error carries a user-facing message.
     */
    sealed class InstallResult {
        object Success : InstallResult()
        object PermissionRequired : InstallResult()
        data class IncompatibleSignature(val isDebugToRelease: Boolean) : InstallResult()
        data class Error(val message: String) : InstallResult()
    }

    /**
     * Hashes the file in 8 KB chunks and uses the same hex format as the download digest, so the
     * two results compare directly.
     */
    private fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { inputStream ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
