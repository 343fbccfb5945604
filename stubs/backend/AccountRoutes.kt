/*
 * Stand-in backend, accounts part: registration, e-mail codes, log in with a second factor (TOTP
 * per RFC 6238, an e-mailed code or a backup code), rotating refresh tokens, sessions, profile,
 * user search, and media (avatars, photos) uploaded as multipart and served back by URL.
 */
package stub.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class Account(
    val id: String,
    var email: String,
    var username: String,
    var displayName: String,
    var passwordHash: String,
    var avatarUrl: String? = null,
    var emailVerified: Boolean = false,
    /** TOTP or EMAIL once a second factor is on. */
    var twoFactorMethod: String? = null,
    var totpSecret: String? = null,
    var pendingTotpSecret: String? = null,
    val backupCodes: MutableList<String> = mutableListOf()
)

class Session(
    val id: String,
    val userId: String,
    val deviceName: String,
    var accessToken: String,
    var accessExpiresAt: Long,
    var refreshToken: String,
    var refreshExpiresAt: Long,
    val createdAt: Instant = Instant.now(),
    var lastSeenAt: Instant = Instant.now(),
    var revoked: Boolean = false,
    val spentRefreshTokens: MutableSet<String> = mutableSetOf()
)

/** A code sent by mail, or a pending second login step. */
class Challenge(val userId: String, val purpose: String, var code: String?, var expiresAt: Long, var attempts: Int = 0)

class Accounts(val accessTtlMillis: Long, val refreshTtlMillis: Long) {
    val byId = ConcurrentHashMap<String, Account>()
    val sessions = ConcurrentHashMap<String, Session>()
    val challenges = ConcurrentHashMap<String, Challenge>()
    val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    fun byLogin(login: String): Account? =
        byId.values.firstOrNull { it.email.equals(login.trim(), true) || it.username.equals(login.trim().removePrefix("@"), true) }

    fun user(id: String): Account = byId[id] ?: throw ApiFailure(404, "USER_NOT_FOUND", "Пользователь не найден")

    fun publicUser(id: String): JsonObject = user(id).let { a ->
        buildJsonObject {
            put("id", a.id); put("username", a.username); put("uniqueTag", a.username)
            put("displayName", a.displayName); put("avatarUrl", a.avatarUrl)
        }
    }

    fun userJson(a: Account): JsonObject = buildJsonObject {
        put("id", a.id); put("email", a.email); put("username", a.username); put("uniqueTag", a.username)
        put("displayName", a.displayName); put("avatarUrl", a.avatarUrl); put("emailVerified", a.emailVerified)
    }

    fun sessionFor(accessToken: String): Session? =
        sessions.values.firstOrNull { it.accessToken == accessToken && !it.revoked && it.accessExpiresAt > System.currentTimeMillis() }
}

private val random = SecureRandom()

private fun hash(password: String): String =
    MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

private fun token(): String = UUID.randomUUID().toString() + UUID.randomUUID().toString().replace("-", "")

private fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

private fun base32Decode(text: String): ByteArray {
    var buffer = 0
    var bits = 0
    val out = java.io.ByteArrayOutputStream()
    // Letters are upper-cased, and every other character outside the alphabet, such as a space or
    // a hyphen, is skipped without error, whereas a decoder held to the base32 standard refuses
    // input with such characters.
    for (c in text.uppercase().filter { it in BASE32 }) {
        buffer = (buffer shl 5) or BASE32.indexOf(c)
        bits += 5
        if (bits >= 8) { out.write((buffer shr (bits - 8)) and 0xFF); bits -= 8 }
    }
    return out.toByteArray()
}

/** The RFC 6238 code of a base32 secret for a time (30-second steps, HMAC-SHA1, six digits). */
fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
    val counter = timeMillis / 1000 / 30
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32Decode(secret), "HmacSHA1")) }
    val hmac = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array())
    val offset = hmac.last().toInt() and 0x0F
    val binary = ((hmac[offset].toInt() and 0x7F) shl 24) or ((hmac[offset + 1].toInt() and 0xFF) shl 16) or
        ((hmac[offset + 2].toInt() and 0xFF) shl 8) or (hmac[offset + 3].toInt() and 0xFF)
    return "%06d".format(binary % 1_000_000)
}

private fun maskEmail(email: String): String {
    val (name, domain) = email.split("@", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return name.take(1) + "***@" + domain
}

private fun validPassword(password: String) {
    if (password.length < 8) throw ApiFailure(400, "WEAK_PASSWORD", "Пароль должен быть не короче 8 символов")
}

private fun validUsername(username: String) {
    if (!Regex("^[A-Za-z0-9_.]{3,30}$").matches(username)) {
        throw ApiFailure(400, "INVALID_USERNAME", "Имя пользователя: 3–30 латинских букв, цифр, _ или .")
    }
}

fun StubBackend.accountRoutes() {
    val accounts = this.accounts
    authenticate = { t -> accounts.sessionFor(t)?.also { it.lastSeenAt = Instant.now() }?.userId }

    fun mailCode(account: Account, purpose: String): String {
        val code = sixDigits()
        accounts.challenges[purpose + ":" + account.id] = Challenge(account.id, purpose, code, System.currentTimeMillis() + 10 * 60_000)
        sendMail(account.email, "$purpose code $code")
        return code
    }

    fun checkChallenge(challenge: Challenge?, code: String) {
        if (challenge == null) throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код")
        if (challenge.expiresAt < System.currentTimeMillis()) throw ApiFailure(400, "EXPIRED", "Срок действия кода истёк")
        if (challenge.attempts >= 5) throw ApiFailure(429, "CHALLENGE_BURNED", "Превышено количество попыток")
        if (challenge.code != code.trim()) {
            challenge.attempts++
            throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код")
        }
    }

    fun takeMailCode(userId: String, purpose: String, code: String) {
        val key = "$purpose:$userId"
        checkChallenge(accounts.challenges[key], code)
        accounts.challenges.remove(key)
    }

    /** A second-factor code: TOTP, an action code sent by mail, or a backup code (spent on use). */
    fun checkSecondFactor(account: Account, code: String?) {
        if (account.twoFactorMethod == null) return
        val given = code?.trim().orEmpty()
        if (given.isEmpty()) throw ApiFailure(400, "INVALID_CODE", "Нужен код двухфакторной защиты")
        if (account.backupCodes.remove(given)) return
        when (account.twoFactorMethod) {
            "TOTP" -> if (given != totp(account.totpSecret!!)) throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код")
            else -> takeMailCode(account.id, "action", given)
        }
    }

    fun checkPassword(account: Account, password: String?) {
        if (hash(password.orEmpty()) != account.passwordHash) throw ApiFailure(400, "INVALID_PASSWORD", "Неверный текущий пароль")
    }

    fun newBackupCodes(account: Account): JsonArray {
        account.backupCodes.clear()
        repeat(8) { account.backupCodes += "%08d".format(random.nextInt(100_000_000)) }
        return JsonArray(account.backupCodes.map(::JsonPrimitive))
    }

    fun openSession(account: Account, call: Call): MockResponse {
        val now = System.currentTimeMillis()
        val session = Session(
            id = UUID.randomUUID().toString(), userId = account.id,
            deviceName = call.string("deviceInfo") ?: call.string("deviceName") ?: "Android",
            accessToken = token(), accessExpiresAt = now + accounts.accessTtlMillis,
            refreshToken = token(), refreshExpiresAt = now + accounts.refreshTtlMillis
        )
        accounts.sessions[session.id] = session
        return StubBackend.ok(buildJsonObject {
            put("accessToken", session.accessToken); put("refreshToken", session.refreshToken)
            put("user", accounts.userJson(account)); put("twoFactorRequired", false)
        })
    }

    // ── Registration and e-mail codes ──

    route("POST", "auth/register", public = true) { call ->
        val email = call.require("email").trim()
        val username = call.require("username").trim()
        val password = call.require("password")
        if (!email.contains("@")) throw ApiFailure(400, "INVALID_EMAIL", "Некорректный e-mail")
        validUsername(username)
        validPassword(password)
        if (accounts.byId.values.any { it.email.equals(email, true) }) throw ApiFailure(409, "EMAIL_TAKEN", "Этот e-mail уже зарегистрирован")
        if (accounts.byId.values.any { it.username.equals(username, true) }) throw ApiFailure(409, "USERNAME_TAKEN", "Это имя пользователя уже занято")
        val account = Account(UUID.randomUUID().toString(), email, username, call.string("displayName")?.ifBlank { null } ?: username, hash(password))
        accounts.byId[account.id] = account
        mailCode(account, "verify")
        openSession(account, call)
    }

    route("GET", "users/username/{username}/availability", public = true) { call ->
        val username = call.param("username")
        StubBackend.ok(JsonPrimitive(accounts.byId.values.none { it.username.equals(username, true) }))
    }

    route("GET", "users/tag/{tag}/availability", public = true) { call ->
        val tag = call.param("tag").removePrefix("@")
        val reason = when {
            !Regex("^[A-Za-z0-9_.]{3,30}$").matches(tag) -> "INVALID"
            accounts.byId.values.any { it.username.equals(tag, true) && it.id != call.userId } -> "TAKEN"
            else -> null
        }
        StubBackend.ok(buildJsonObject { put("available", reason == null); put("tag", tag); put("reason", reason) })
    }

    route("POST", "auth/verify-email", public = true) { call ->
        val account = accounts.byLogin(call.require("email")) ?: throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код")
        takeMailCode(account.id, "verify", call.require("token"))
        account.emailVerified = true
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/resend-verification", public = true) { call ->
        accounts.byLogin(call.require("email"))?.takeIf { !it.emailVerified }?.let { mailCode(it, "verify") }
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/forgot-password", public = true) { call ->
        // Answers alike whether or not the address is known.
        accounts.byLogin(call.require("email"))?.let { mailCode(it, "reset") }
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/reset-password", public = true) { call ->
        val account = accounts.byLogin(call.require("email")) ?: throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код")
        val newPassword = call.require("newPassword")
        validPassword(newPassword)
        takeMailCode(account.id, "reset", call.require("token"))
        account.passwordHash = hash(newPassword)
        accounts.sessions.values.filter { it.userId == account.id }.forEach { it.revoked = true }
        StubBackend.ok(JsonPrimitive(true))
    }

    // ── Log in, second factor, tokens ──

    route("POST", "auth/login", public = true) { call ->
        val account = accounts.byLogin(call.require("login"))
        if (account == null || account.passwordHash != hash(call.require("password"))) {
            throw ApiFailure(401, "INVALID_CREDENTIALS", "Неверный логин или пароль")
        }
        val method = account.twoFactorMethod ?: return@route openSession(account, call)
        val challengeToken = token()
        val code = if (method == "EMAIL") sixDigits().also { sendMail(account.email, "login code $it") } else null
        accounts.challenges[challengeToken] = Challenge(account.id, "login", code, System.currentTimeMillis() + 10 * 60_000)
        StubBackend.ok(buildJsonObject {
            put("user", accounts.userJson(account)); put("twoFactorRequired", true)
            put("challengeToken", challengeToken); put("secondFactorMethod", method); put("maskedEmail", maskEmail(account.email))
        })
    }

    route("POST", "auth/login/2fa", public = true) { call ->
        val challenge = accounts.challenges[call.require("challengeToken")]
            ?: throw ApiFailure(400, "EXPIRED", "Срок действия входа истёк, войдите снова")
        val account = accounts.user(challenge.userId)
        val code = call.require("code").trim()
        if (!account.backupCodes.remove(code)) {
            if (account.twoFactorMethod == "TOTP") {
                if (challenge.attempts >= 5) throw ApiFailure(429, "CHALLENGE_BURNED", "Превышено количество попыток")
                if (code != totp(account.totpSecret!!)) { challenge.attempts++; throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код") }
            } else {
                checkChallenge(challenge, code)
            }
        }
        accounts.challenges.remove(call.require("challengeToken"))
        openSession(account, call)
    }

    route("POST", "auth/2fa/email/resend", public = true) { call ->
        val challenge = accounts.challenges[call.require("challengeToken")] ?: throw ApiFailure(400, "EXPIRED", "Срок действия входа истёк")
        val account = accounts.user(challenge.userId)
        challenge.code = sixDigits()
        challenge.expiresAt = System.currentTimeMillis() + 10 * 60_000
        challenge.attempts = 0
        sendMail(account.email, "login code ${challenge.code}")
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/refresh", public = true) { call ->
        val presented = call.require("refreshToken")
        val now = System.currentTimeMillis()
        val spentBy = accounts.sessions.values.firstOrNull { presented in it.spentRefreshTokens }
        if (spentBy != null) {
            // A refresh token used twice means it leaked: the whole session ends.
            spentBy.revoked = true
            throw ApiFailure(401, "REPLAY_ATTACK_DETECTED", "Сессия завершена из соображений безопасности")
        }
        val session = accounts.sessions.values.firstOrNull { it.refreshToken == presented }
            ?: throw ApiFailure(401, "INVALID_TOKEN", "Недействительный токен")
        if (session.revoked) throw ApiFailure(401, "SESSION_REVOKED", "Сессия отозвана")
        if (session.refreshExpiresAt < now) throw ApiFailure(401, "TOKEN_EXPIRED_OR_REVOKED", "Срок действия сессии истёк")
        session.spentRefreshTokens += presented
        session.refreshToken = token()
        session.accessToken = token()
        session.accessExpiresAt = now + accounts.accessTtlMillis
        session.lastSeenAt = Instant.now()
        StubBackend.ok(buildJsonObject { put("accessToken", session.accessToken); put("refreshToken", session.refreshToken) })
    }

    route("POST", "auth/logout", public = true) { call ->
        accounts.sessions.values.firstOrNull { it.refreshToken == call.string("refreshToken") }?.revoked = true
        StubBackend.ok(JsonPrimitive(true))
    }

    // ── Two-factor settings ──

    route("GET", "auth/2fa/status") { call ->
        val account = accounts.user(call.user)
        StubBackend.ok(buildJsonObject {
            put("enabled", account.twoFactorMethod != null)
            put("backupCodesRemaining", account.backupCodes.size)
            put("method", account.twoFactorMethod)
        })
    }

    route("POST", "auth/2fa/setup") { call ->
        val account = accounts.user(call.user)
        val secret = (1..32).map { BASE32[random.nextInt(32)] }.joinToString("")
        account.pendingTotpSecret = secret
        StubBackend.ok(buildJsonObject {
            put("secret", secret)
            put("qrCodeUrl", "otpauth://totp/Pokupki:${account.email}?secret=$secret&issuer=Pokupki")
        })
    }

    route("POST", "auth/2fa/confirm") { call ->
        val account = accounts.user(call.user)
        val secret = account.pendingTotpSecret ?: throw ApiFailure(400, "EXPIRED", "Сначала начните настройку")
        if (call.require("code").trim() != totp(secret)) throw ApiFailure(400, "INVALID_CODE", "Неверный проверочный код")
        account.totpSecret = secret
        account.pendingTotpSecret = null
        account.twoFactorMethod = "TOTP"
        StubBackend.ok(buildJsonObject { put("backupCodes", newBackupCodes(account)) })
    }

    route("POST", "auth/2fa/email/setup") { call ->
        val account = accounts.user(call.user)
        mailCode(account, "email2fa")
        StubBackend.ok(buildJsonObject { put("success", true); put("maskedEmail", maskEmail(account.email)); put("challengeToken", account.id) })
    }

    route("POST", "auth/2fa/email/setup/resend") { call ->
        val account = accounts.user(call.user)
        mailCode(account, "email2fa")
        StubBackend.ok(buildJsonObject { put("success", true); put("maskedEmail", maskEmail(account.email)); put("challengeToken", account.id) })
    }

    route("POST", "auth/2fa/email/confirm") { call ->
        val account = accounts.user(call.user)
        takeMailCode(account.id, "email2fa", call.require("code"))
        account.twoFactorMethod = "EMAIL"
        StubBackend.ok(buildJsonObject { put("backupCodes", newBackupCodes(account)) })
    }

    route("POST", "auth/action-otp") { call ->
        mailCode(accounts.user(call.user), "action")
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/2fa/disable") { call ->
        val account = accounts.user(call.user)
        checkPassword(account, call.string("currentPassword"))
        checkSecondFactor(account, call.string("code"))
        account.twoFactorMethod = null
        account.totpSecret = null
        account.backupCodes.clear()
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/2fa/backup-codes") { call ->
        val account = accounts.user(call.user)
        checkPassword(account, call.string("currentPassword"))
        checkSecondFactor(account, call.string("code"))
        StubBackend.ok(newBackupCodes(account))
    }

    route("POST", "auth/change-password") { call ->
        val account = accounts.user(call.user)
        checkPassword(account, call.string("currentPassword"))
        checkSecondFactor(account, call.string("twoFactorCode"))
        val newPassword = call.require("newPassword")
        validPassword(newPassword)
        account.passwordHash = hash(newPassword)
        StubBackend.ok(JsonPrimitive(true))
    }

    // ── Sessions ──

    route("GET", "auth/sessions") { call ->
        val current = accounts.sessionFor(call.token!!)
        StubBackend.ok(JsonArray(accounts.sessions.values.filter { it.userId == call.user && !it.revoked }.sortedBy { it.createdAt }.map { s ->
            buildJsonObject {
                put("id", s.id); put("deviceName", s.deviceName); put("platform", "ANDROID")
                put("isCurrent", s === current); put("ipAddress", "127.0.0.1")
                put("createdAt", s.createdAt.toString()); put("lastSeenAt", s.lastSeenAt.toString())
            }
        }))
    }

    route("DELETE", "auth/sessions/{id}") { call ->
        val session = accounts.sessions[call.param("id")]?.takeIf { it.userId == call.user }
            ?: throw ApiFailure(404, "SESSION_NOT_FOUND", "Сессия не найдена")
        session.revoked = true
        StubBackend.ok(JsonPrimitive(true))
    }

    route("POST", "auth/sessions/revoke-all") { call ->
        val account = accounts.user(call.user)
        checkPassword(account, call.string("currentPassword"))
        checkSecondFactor(account, call.string("twoFactorCode"))
        val current = accounts.sessionFor(call.token!!)
        accounts.sessions.values.filter { it.userId == account.id && it !== current }.forEach { it.revoked = true }
        StubBackend.ok(JsonPrimitive(true))
    }

    // ── Profile and search ──

    route("GET", "users/me") { call -> StubBackend.ok(accounts.userJson(accounts.user(call.user))) }

    route("PATCH", "users/me") { call ->
        val account = accounts.user(call.user)
        call.string("username")?.trim()?.takeIf { it.isNotEmpty() && !it.equals(account.username, true) }?.let { username ->
            validUsername(username)
            if (accounts.byId.values.any { it.username.equals(username, true) }) throw ApiFailure(409, "USERNAME_TAKEN", "Это имя пользователя уже занято")
            account.username = username
        }
        call.string("displayName")?.trim()?.takeIf { it.isNotEmpty() }?.let { account.displayName = it }
        // An empty avatarUrl removes the avatar; an absent one leaves it.
        call.string("avatarUrl")?.let { account.avatarUrl = it.ifBlank { null } }
        StubBackend.ok(accounts.userJson(account))
    }

    route("GET", "users/search") { call ->
        val query = call.query("q")?.trim().orEmpty().removePrefix("@")
        val limit = call.query("limit")?.toIntOrNull() ?: 20
        val found = if (query.isEmpty()) emptyList() else accounts.byId.values.filter { a ->
            a.id != call.user && (a.username.contains(query, true) || a.displayName.contains(query, true))
        }
        StubBackend.ok(JsonArray(found.sortedBy { it.username }.take(limit).map { accounts.publicUser(it.id) }))
    }

    // ── Media ──

    fun storeUpload(call: Call): String {
        val boundary = call.request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiFailure(400, "INVALID_REQUEST", "Ожидается multipart/form-data")
        MultipartReader(Buffer().write(call.request.body.clone().readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) continue
                val type = part.headers["Content-Type"] ?: "application/octet-stream"
                if (!type.startsWith("image/")) throw ApiFailure(415, "UNSUPPORTED_MEDIA_TYPE", "Этот формат изображения не поддерживается")
                val bytes = part.body.readByteArray()
                if (bytes.size > 10 * 1024 * 1024) throw ApiFailure(413, "TOO_LARGE", "Файл слишком большой")
                val id = UUID.randomUUID().toString()
                accounts.media[id] = type to bytes
                return "/api/v1/media/$id"
            }
        }
        throw ApiFailure(400, "INVALID_REQUEST", "Нет файла")
    }

    route("POST", "media/upload") { call -> StubBackend.ok(buildJsonObject { put("url", storeUpload(call)) }) }

    route("POST", "users/me/avatar") { call ->
        val account = accounts.user(call.user)
        account.avatarUrl = storeUpload(call)
        StubBackend.ok(buildJsonObject { put("avatarUrl", account.avatarUrl) })
    }

    route("GET", "media/{id}") { call ->
        val (type, bytes) = accounts.media[call.param("id")] ?: throw ApiFailure(404, "NOT_FOUND", "Файл не найден")
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }
}
