package com.quaderia.pokupki.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Without a context both stores are null, so writes do nothing and reads return null or the
 * default.
 */
open class AuthTokenStorage(context: Context? = null) {

    /**
     * Any failure here leaves primary null, and the class then reads and writes through the vault
     * alone.
     */
    private val primaryPrefs: SharedPreferences? = context?.let { ctx ->
        try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx,
                "pokupki_secure_auth",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "EncryptedSharedPreferences init failed, will rely on secure vault fallback", e)
            null
        }
    }

    // Обычные SharedPreferences (MODE_PRIVATE) как запасное хранилище: токены пишутся сюда,
    // только если EncryptedSharedPreferences недоступны.
    private val vaultPrefs: SharedPreferences? = context?.let { ctx ->
        try {
            ctx.getSharedPreferences("pokupki_auth_vault", Context.MODE_PRIVATE)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to open vaultPrefs", e)
            null
        }
    }

    /**
     * Placed after both property initializers so that primaryPrefs and vaultPrefs are already set
     * when migration runs.
     */
    init {
        // Миграция или восстановление рассинхрона между хранилищами
        if (context != null) {
            migrateLegacyIfPresent(context)
        }
    }

    /**
     * Every step is caught and logged, so a migration failure never makes construction throw.
     */
    private fun migrateLegacyIfPresent(context: Context) {
        try {
            // Если в основном Vault уже сохранена сессия
            val vaultRefresh = vaultPrefs?.getString(KEY_REFRESH_TOKEN, null)
            // The vault is treated as the source of truth whenever it holds a refresh token.
            // Primary is filled from it only when primary's refresh token is blank, and legacy
            // files are not consulted.
            if (!vaultRefresh.isNullOrBlank()) {
                // Если в primary EncryptedSharedPreferences пусто, клонируем из Vault в Primary;
                // при доступном primary vault затем очищается, токены остаются только в шифре
                val primaryRefresh = primaryPrefs?.getString(KEY_REFRESH_TOKEN, null)
                primaryPrefs?.let {
                    if (primaryRefresh.isNullOrBlank()) {
                        copyAll(vaultPrefs, it)
                        Log.i(TAG, "[AUTH_RESTORE_START] Synced credentials from vault to primary")
                    }
                    vaultPrefs?.edit(commit = true) { clear() }
                }
                return
            }

            // Если vault пуст, сессия живёт только в EncryptedSharedPreferences
            val primaryRefresh = primaryPrefs?.getString(KEY_REFRESH_TOKEN, null)
            if (!primaryRefresh.isNullOrBlank()) {
                // Reached only when the vault has no refresh token; the tokens stay out of the
                // unencrypted vault.
                return
            }

            // Если оба пусты, ищем сессии в старых файлах префов
            val oldNames = listOf(
                "pokupki_auth_fallback",
                "pokupki_auth_secure_v2",
                "pokupki_auth_prefs",
                "pokupki_auth"
            )
            // List order sets priority. The first legacy file with a non-blank refresh token is
            // copied, to the vault only without primary, and then cleared, so a later clearTokens
            // ends that session for good; the rest are ignored.
            for (name in oldNames) {
                try {
                    val oldP = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    val oldRefresh = oldP.getString(KEY_REFRESH_TOKEN, null)
                    if (!oldRefresh.isNullOrBlank()) {
                        primaryPrefs?.let { copyAll(oldP, it) } ?: copyAll(oldP, vaultPrefs)
                        oldP.edit(commit = true) { clear() }
                        Log.i(TAG, "[AUTH_RESTORE_START] Migrated credentials from legacy '$name'")
                        break
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "Failed reading legacy prefs $name", e)
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Migration check encountered error", e)
        }
    }

    /**
     * Only String, Boolean, Int, Long and Float values are copied; string sets are skipped. Target
     * keys absent from the source are kept, because the target is not cleared first.
     */
    private fun copyAll(source: SharedPreferences?, target: SharedPreferences?) {
        if (source == null || target == null) return
        val all = source.all ?: return
        // commit = true finishes the write before returning, so reads right after construction see
        // the migrated values.
        target.edit(commit = true) {
            all.forEach { (k, v) ->
                when (v) {
                    is String -> putString(k, v)
                    is Boolean -> putBoolean(k, v)
                    is Int -> putInt(k, v)
                    is Long -> putLong(k, v)
                    is Float -> putFloat(k, v)
                }
            }
        }
    }

    open fun saveTokens(
        accessToken: String,
        refreshToken: String,
        userId: String,
        username: String,
        email: String = "",
        displayName: String = "",
        emailVerified: Boolean = false,
        avatarUrl: String? = null,
    ) {
        Log.i(TAG, "[AUTH_REFRESH_SUCCESS] Saving active tokens synchronously (userId present: ${userId.isNotBlank()})")
        // The same lambda serves whichever store is written, so the values are identical.
        val action: SharedPreferences.Editor.() -> Unit = {
            putString(KEY_ACCESS_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
            putString(KEY_USER_ID, userId)
            putString(KEY_USERNAME, username)
            putString(KEY_EMAIL, email)
            putString(KEY_DISPLAY_NAME, displayName)
            putBoolean(KEY_EMAIL_VERIFIED, emailVerified)
            // null удаляет ранее сохранённый avatar_url
            putString(KEY_AVATAR_URL, avatarUrl)
        }

        // СИНХРОННЫЙ commit() вместо асинхронного apply()
        try {
            // Each store is written in its own try; the vault only when primary is unavailable.
            primaryPrefs?.edit(commit = true, action = action)
        } catch (e: Throwable) {
            Log.w(TAG, "Synchronous write to primaryPrefs failed", e)
        }

        // Fallback write to vault while the encrypted store is unavailable
        if (primaryPrefs == null) try {
            vaultPrefs?.edit(commit = true, action = action)
        } catch (e: Throwable) {
            Log.e(TAG, "Synchronous write to vaultPrefs failed", e)
        }
    }

    open fun updateAccessToken(newAccessToken: String, newRefreshToken: String? = null) {
        try {
            primaryPrefs?.edit(commit = true) {
                putString(KEY_ACCESS_TOKEN, newAccessToken)
                // A null or blank refresh token keeps the stored one unchanged.
                if (!newRefreshToken.isNullOrBlank()) {
                    putString(KEY_REFRESH_TOKEN, newRefreshToken)
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Update accessToken in primaryPrefs failed", e)
        }
        if (primaryPrefs == null) try {
            vaultPrefs?.edit(commit = true) {
                putString(KEY_ACCESS_TOKEN, newAccessToken)
                if (!newRefreshToken.isNullOrBlank()) {
                    putString(KEY_REFRESH_TOKEN, newRefreshToken)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Update accessToken in vaultPrefs failed", e)
        }
    }

    /**
     * Обновляет отображаемые поля профиля в обоих хранилищах одновременно.
     *
     * Null-параметры пропускаются (обновляем только переданные поля).
     * Специальный случай: clearAvatar=true удаляет avatar_url; пустой avatarUrl тоже удаляет его.
     */
    open fun updateUserProfile(
        displayName: String? = null,
        username: String? = null,
        emailVerified: Boolean? = null,
        avatarUrl: String? = null,
        clearAvatar: Boolean = false,
    ) {
        val action: SharedPreferences.Editor.() -> Unit = {
            displayName?.let { putString(KEY_DISPLAY_NAME, it) }
            username?.let { putString(KEY_USERNAME, it) }
            emailVerified?.let { putBoolean(KEY_EMAIL_VERIFIED, it) }
            when {
                clearAvatar -> remove(KEY_AVATAR_URL)
                avatarUrl != null -> {
                    if (avatarUrl.isBlank()) remove(KEY_AVATAR_URL)
                    else putString(KEY_AVATAR_URL, avatarUrl)
                }
            }
        }
        // Синхронно + primary и vault — консистентно с saveTokens.
        try { primaryPrefs?.edit(commit = true, action = action) } catch (e: Throwable) { }
        try { vaultPrefs?.edit(commit = true, action = action) } catch (e: Throwable) { }
    }

    /** Сбрасывает только avatarUrl в обоих хранилищах. */
    open fun clearAvatarUrl() {
        try { primaryPrefs?.edit(commit = true) { remove(KEY_AVATAR_URL) } } catch (e: Throwable) { }
        try { vaultPrefs?.edit(commit = true) { remove(KEY_AVATAR_URL) } } catch (e: Throwable) { }
    }

    private fun readString(key: String): String? {
        var primary: String? = null
        try { primary = primaryPrefs?.getString(key, null) } catch (e: Throwable) { }
        val hasPrimary = !primary.isNullOrBlank()
        // A blank primary value counts as missing, so the vault value is used instead: primary ""
        // and vault "abc" gives "abc". A non-blank primary value always wins, even when the vault
        // holds something else.
        return if (hasPrimary) primary!! else {
            try { vaultPrefs?.getString(key, null) } catch (e: Throwable) { primary }
        }
    }

    /** Возвращает boolean c тем же fallback-паттерном, что и [readString]: primary → vault → defaultValue. */
    private fun readBoolean(key: String, default: Boolean): Boolean {
        // The contains() check is needed because getBoolean() alone cannot tell a stored false
        // from an absent key. A key missing from primary, or a read that throws, falls through to
        // the vault and then to the default.
        val primaryResult = try { primaryPrefs?.takeIf { it.contains(key) }?.getBoolean(key, default) } catch (e: Throwable) { null }
        if (primaryResult != null) return primaryResult
        return try { vaultPrefs?.takeIf { it.contains(key) }?.getBoolean(key, default) } catch (e: Throwable) { null } ?: default
    }

    open fun getAccessToken(): String? = readString(KEY_ACCESS_TOKEN)
    open fun getRefreshToken(): String? = readString(KEY_REFRESH_TOKEN)
    open fun getUserId(): String? = readString(KEY_USER_ID)
    open fun getUsername(): String? = readString(KEY_USERNAME)
    open fun getUniqueTag(): String? = getUsername()
    open fun getEmail(): String? = readString(KEY_EMAIL)
    open fun getDisplayName(): String? = readString(KEY_DISPLAY_NAME)
    open fun isEmailVerified(): Boolean = readBoolean(KEY_EMAIL_VERIFIED, false)
    /**
     * A stored blank URL is reported as null.
     */
    open fun getAvatarUrl(): String? = readString(KEY_AVATAR_URL)?.takeIf { it.isNotBlank() }

    open fun clearTokens() {
        Log.i(TAG, "[AUTH_LOGOUT_USER] Explicit clearTokens invoked")
        try {
            // clear() removes every key in the file, including profile fields, not only the
            // tokens.
            primaryPrefs?.edit(commit = true) { clear() }
        } catch (e: Throwable) {
        }
        try {
            vaultPrefs?.edit(commit = true) { clear() }
        } catch (e: Throwable) {
        }
    }

    /**
     * A refresh token alone is enough to count as authenticated.
     */
    open fun isAuthenticated(): Boolean = !getAccessToken().isNullOrBlank() || !getRefreshToken().isNullOrBlank()

    companion object {
        private const val TAG = "AuthTokenStorage"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_EMAIL = "email"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_EMAIL_VERIFIED = "email_verified"
        private const val KEY_AVATAR_URL = "avatar_url"
    }
}
