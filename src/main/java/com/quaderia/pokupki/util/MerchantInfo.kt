/*
 * Immutable merchant description. Only id, name and primaryColor lack defaults, and barcodePattern
 * may be null.
 */
package com.quaderia.pokupki.util

data class MerchantInfo(
    val id: String,
    val name: String,
    val primaryColor: Long,
    val onPrimaryColor: Long = 0xFFFFFFFF,
    val defaultFormat: String = "EAN_13",
    val category: String = "Супермаркеты",
    val barcodePattern: Regex? = null
)
