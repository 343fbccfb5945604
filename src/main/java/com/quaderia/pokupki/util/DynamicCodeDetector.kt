/*
 * Checks a scanned payload locally with three tests in a fixed order: a JWT-shaped token, a listed
 * domain, then an http(s) link carrying expiry-like query keys. Only the first match is returned
 * as a warning, and null means none matched.
 */
package com.quaderia.pokupki.util

/**
 * Lightweight, offline-only detector for obviously dynamic / time-limited payloads.
 */
object DynamicCodeDetector {

    /**
     * Anchored at both ends, so the whole trimmed payload must be three dot-separated base64url
     * segments, with the first two starting with eyJ. This makes containsMatchIn act as a full
     * match.
     */
    private val JWT_PATTERN =
        Regex(
            "^eyJ[a-zA-Z0-9_-]+\\.eyJ[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+$"
        )

    /**
     * Case-insensitive, and it matches a key followed by "=" anywhere in the text, not only after
     * "?" or "&".
     */
    private val EXPIRY_PARAM_PATTERN =
        Regex("(?i)(exp|expires|timestamp|ts|token|nonce|signature|sign|otp|auth)=")

    /**
     * Each entry is matched as a case-insensitive substring, so any scheme, prefix or path around
     * it still matches.
     */
    private val DYNAMIC_APP_DOMAINS = listOf(
        "qr.x5.ru",
        "qr.magnit.ru",
        "dodo.is/qr",
        "tinkoff.ru/qr",
        "sberbank.ru/qr",
        "sbp.nspk.ru"
    )

    /**
     * Returns a user-facing warning if [payload] looks dynamic or short-lived.
     * Local parsing only; no network access.
     */
    fun checkPayload(payload: String): DynamicWarning? {
        // Trimming lets the anchored JWT pattern and the scheme check ignore surrounding
        // whitespace.
        val trimmed = payload.trim()

        if (JWT_PATTERN.containsMatchIn(trimmed)) {
            return DynamicWarning(
                title = "Динамический токен",
                message = "Этот QR-код содержит зашифрованный токен (JWT), который обычно имеет ограниченный срок действия. Сохранённый код может не сработать на кассе через некоторое время."
            )
        }

        for (domain in DYNAMIC_APP_DOMAINS) {
            if (trimmed.contains(domain, ignoreCase = true)) {
                return DynamicWarning(
                    title = "Динамический QR-код сети",
                    message = "Этот QR-код привязан к онлайн-сервису и может динамически обновляться в официальном приложении магазина. Для гарантии на кассе держите наготове оригинальное приложение."
                )
            }
        }

        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            if (EXPIRY_PARAM_PATTERN.containsMatchIn(trimmed)) {
                return DynamicWarning(
                    title = "Временный код / ссылка",
                    message = "Код содержит параметры с ограниченным сроком действия (токен или метку времени). Он может устареть."
                )
            }
        }

        return null
    }
}
