/*
 * Holds one stored loyalty card and exposes aliases and derived values computed from its fields on
 * each read.
 */
package com.quaderia.pokupki.data.model

import com.quaderia.pokupki.util.MerchantCatalog

data class LoyaltyCard(
    val id: Long = 0L,
    val merchantName: String,
    val merchantId: String? = null,
    val barcodeFormat: String,
    val barcodeValue: String,
    val secondaryBarcodeFormat: String? = null,
    val secondaryBarcodeValue: String? = null,
    val cardNumber: String? = null,
    val frontImagePath: String? = null,
    val backImagePath: String? = null,
    val logoPath: String? = null,
    val brandColorSeed: Int? = null,
    val notes: String? = null,
    val isFavorite: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long? = null
) {
    val barcodePayload: String get() = barcodeValue
    val frontPhotoPath: String? get() = frontImagePath
    val backPhotoPath: String? get() = backImagePath
    /**
     * Masks the widened Int to unsigned 32 bits: a seed of -1 yields 4294967295, not -1.
     */
    val color: Long? get() = brandColorSeed?.toLong()?.and(0xFFFFFFFFL)
    /**
     * Falls back to a fixed string when the catalog has no match for merchantName.
     */
    val category: String
        get() = MerchantCatalog.findByName(merchantName)?.category ?: "Другое"
}
