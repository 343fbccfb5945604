/*
 * Describes one stored loyalty card as a Room row: a required barcode with an optional second one,
 * paths to its pictures, and sync fields (server id, version, sync state, soft-delete flag and
 * time) that other synced rows also carry.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The loyalty_cards table as MIGRATION_3_4 and MIGRATION_4_5 build it.
 */
@Entity(
    tableName = "loyalty_cards",
    indices = [Index("merchantName"), Index("isFavorite"), Index("lastUsedAt"), Index("serverId"), Index("isDeleted")]
)
/**
 * An id of 0 lets Room assign the key on insert; createdAt and updatedAt have no defaults, so
 * every caller must supply them.
 */
data class LoyaltyCardEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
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
    val createdAt: Long,
    val updatedAt: Long,
    val lastUsedAt: Long? = null,
    val serverId: String? = null,
    val version: Long = 1,
    val syncState: String = "LOCAL_ONLY",
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null
)
