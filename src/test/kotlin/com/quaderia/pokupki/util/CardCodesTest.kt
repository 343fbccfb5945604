/*
 * Round-trips generated barcodes through ZXing's decoder. Also checks how merchants are found from
 * a code or a name, and which payloads are flagged as dynamic tokens or links.
 */
package com.quaderia.pokupki.util

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardCodesTest {
    /**
     * Copies the bitmap's ARGB pixels row by row into an array, builds a luminance source,
     * binarizes it and lets MultiFormatReader try every format; an unreadable image throws, and a
     * null bitmap fails at the !!.
     */
    private fun decode(value: String, format: String): String {
        val bitmap = BarcodeGenerator.generateBarcodeBitmap(value, format)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun generatedBarcodesDecodeBackToTheirValue() {
        assertEquals("7001234567892", decode("7001234567892", "EAN_13"))
        assertEquals("CARD-42", decode("CARD-42", "QR_CODE"))
        // Letters can't be EAN-13: the code falls back to Code 128 and still carries the value.
        assertEquals("AB12", decode("AB12", "EAN_13"))
        // Blank input gives no bitmap at all.
        assertNull(BarcodeGenerator.generateBarcodeBitmap("  ", "EAN_13"))
    }

    @Test
    fun merchantsAreDetectedFromTheirCodes() {
        // Spaces around a code are ignored.
        assertEquals("Магнит", MerchantCatalog.detectMerchant(" 7001234567890 ")?.name)
        assertEquals("Пятёрочка", MerchantCatalog.detectMerchant("7789123456789")?.name)
        assertNull(MerchantCatalog.detectMerchant("12345"))
        // Finds a merchant from free text that has extra words and another letter case.
        assertEquals("Магнит", MerchantCatalog.findByName("Карта магнит")?.name)
    }

    @Test
    fun dynamicCodesAreFlagged() {
        assertEquals("Динамический токен", DynamicCodeDetector.checkPayload("eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.sig")?.title)
        assertNotNull(DynamicCodeDetector.checkPayload("https://qr.magnit.ru/card/1"))
        assertNotNull(DynamicCodeDetector.checkPayload("https://shop.example/c?token=abc"))
        // The same marker in plain text is not flagged, and neither is a bare number.
        assertNull(DynamicCodeDetector.checkPayload("shop token=abc"))
        assertNull(DynamicCodeDetector.checkPayload("7001234567890"))
    }
}
