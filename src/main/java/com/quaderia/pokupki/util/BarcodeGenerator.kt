/*
 * Turns a text payload and either a ZXing format or a format name into a black-and-white Android
 * bitmap, and also groups card numbers for display. Format names first go through parseFormat.
 * generateBarcodeBitmap then encodes with ZXing, copies the bit matrix into a pixel array and
 * builds an ARGB_8888 bitmap. If a one-dimensional format other than Code 128 fails, it retries
 * once as Code 128. The object holds no state between calls.
 */
package com.quaderia.pokupki.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.util.EnumMap
import java.util.Locale

/**
 * Генератор локальных растровых кодов (Штрихкоды / QR) на базе ZXing core.
 */
object BarcodeGenerator {

    /**
     * Matching happens after upper-casing and trimming, so " ean13 " yields EAN_13. Null names and
     * unknown names such as "QR-CODE" fall through to CODE_128.
     */
    fun parseFormat(formatName: String?): BarcodeFormat {
        return when (formatName?.uppercase(Locale.ROOT)?.trim()) {
            "QR", "QR_CODE", "QRCODE" -> BarcodeFormat.QR_CODE
            "EAN_13", "EAN13" -> BarcodeFormat.EAN_13
            "EAN_8", "EAN8" -> BarcodeFormat.EAN_8
            "UPC_A", "UPCA" -> BarcodeFormat.UPC_A
            "UPC_E", "UPCE" -> BarcodeFormat.UPC_E
            "CODE_39", "CODE39" -> BarcodeFormat.CODE_39
            "CODE_128", "CODE128" -> BarcodeFormat.CODE_128
            "ITF", "ITF_14" -> BarcodeFormat.ITF
            "PDF_417", "PDF417" -> BarcodeFormat.PDF_417
            "DATA_MATRIX" -> BarcodeFormat.DATA_MATRIX
            "AZTEC" -> BarcodeFormat.AZTEC
            "CODABAR" -> BarcodeFormat.CODABAR
            else -> BarcodeFormat.CODE_128 // Безопасный дефолтный одномерный код
        }
    }

    /**
     * Проверяет, является ли формат двумерным.
     */
    fun is2D(format: BarcodeFormat): Boolean {
        return when (format) {
            // PDF_417 counts as two-dimensional here, so generateBarcodeBitmap never retries it as
            // Code 128.
            BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417 -> true
            else -> false
        }
    }

    fun is2D(formatName: String?): Boolean {
        // An unrecognised name parses to CODE_128, so it reports false.
        return is2D(parseFormat(formatName))
    }

    /**
     * Генерирует локальный Bitmap для кода.
     */
    fun generateBarcodeBitmap(
        payload: String,
        format: BarcodeFormat,
        widthPx: Int = 600,
        heightPx: Int = 240,
        marginPx: Int = 2
    ): Bitmap? {
        // A blank or whitespace-only payload returns null without calling the encoder, so callers
        // get null both here and when encoding fails.
        if (payload.isBlank()) return null

        return try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                put(EncodeHintType.CHARACTER_SET, "UTF-8")
                put(EncodeHintType.MARGIN, marginPx)
            }

            // The writer throws when the payload does not fit the format, for example letters in
            // EAN_13, and the catch below handles any Exception.
            val matrix = MultiFormatWriter().encode(payload, format, widthPx, heightPx, hints)
            // The bitmap takes its size from the returned matrix rather than from widthPx and
            // heightPx, so it matches whatever the writer produced.
            val w = matrix.width
            val h = matrix.height

            // Pixels are stored row by row, so (x, y) sits at y * w + x; with w = 600 the point
            // (3, 2) is index 1203. setPixels below reads the array with stride w.
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }

            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)

            bitmap
        } catch (e: Exception) {
            // Если форматирование или длина кода не подходят под конкретный формат,
            // откатываемся к универсальному Code 128.
            if (format != BarcodeFormat.CODE_128 && !is2D(format)) {
                // Only one-dimensional formats other than Code 128 are retried; two-dimensional
                // formats and Code 128 itself return null straight away.
                try {
                    val fallbackHints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                        put(EncodeHintType.CHARACTER_SET, "UTF-8")
                        put(EncodeHintType.MARGIN, marginPx)
                    }
                    // The retry keeps the same payload, size and margin and changes only the
                    // format, so "ABC" rejected as EAN_13 comes back as a Code 128 bitmap.
                    val matrix = MultiFormatWriter().encode(payload, BarcodeFormat.CODE_128, widthPx, heightPx, fallbackHints)
                    val w = matrix.width
                    val h = matrix.height

                    val pixels = IntArray(w * h)
                    for (y in 0 until h) {
                        val offset = y * w
                        for (x in 0 until w) {
                            pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                        }
                    }

                    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
                    bitmap
                } catch (fallbackEx: Exception) {
                    // A second failure also ends in null, so at most two encoding attempts are
                    // made.
                    null
                }
            } else {
                null
            }
        }
    }

    fun generateBarcodeBitmap(
        payload: String,
        formatName: String?,
        widthPx: Int = 600,
        heightPx: Int = 240,
        marginPx: Int = 2
    ): Bitmap? {
        // With this name-based overload, an unrecognised name is encoded as CODE_128 instead of
        // failing.
        return generateBarcodeBitmap(payload, parseFormat(formatName), widthPx, heightPx, marginPx)
    }

    /**
     * Форматирует число карты в чистую строку (напр. "5321 0000 0000 1111").
     */
    fun formatCardNumberForDisplay(number: String): String {
        val clean = number.trim()
        // Only outer whitespace is trimmed; any inner space or dash fails the letter-or-digit
        // check, and the trimmed text is returned unchanged.
        if (clean.length <= 4 || !clean.all { it.isLetterOrDigit() }) return clean
        // Groups of four are counted from the left, so "12345" becomes "1234 5" and sixteen digits
        // give four groups.
        return clean.chunked(4).joinToString(" ")
    }
}
