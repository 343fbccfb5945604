/*
 * Holds a fixed, in-memory catalog of merchants and matches user input against it. The categories
 * list supplies labels, and each MerchantInfo in merchants carries a category string taken from
 * that list. defaultMerchant stands apart as a fallback entry and is never returned by either
 * lookup. findByName matches names, and detectMerchant matches scanned barcode payloads against
 * the few merchants that declare a pattern. Both lookups scan merchants in declaration order and
 * return the first hit, so reordering the list changes results where entries overlap.
 */
package com.quaderia.pokupki.util

object MerchantCatalog {

    /**
     * Category labels in display order. No merchant carries "Все", and only defaultMerchant
     * carries "Другое". Grouping by category is plain string equality, so a merchant's category
     * must be spelled exactly like one of these labels to fall under it.
     */
    val categories: List<String> = listOf(
        "Все",
        "Супермаркеты",
        "Аптеки",
        "Косметика",
        "Одежда и спорт",
        "Электроника",
        "Дом и ремонт",
        "АЗС",
        "Кафе и рестораны",
        "Детские товары",
        "Другое"
    )

    /**
     * Order matters because both lookups return the first match. Only five entries (pyaterochka,
     * magnit, perekrestok, lenta, auchan) set barcodePattern, so every other merchant can only be
     * found by name.
     */
    val merchants: List<MerchantInfo> = listOf(
        // ── Supermarkets ──
        MerchantInfo(
            id = "pyaterochka",
            name = "Пятёрочка",
            primaryColor = 0xFF008938,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Супермаркеты",
            barcodePattern = Regex("^(7789|280)\\d{9,12}$")
        ),
        MerchantInfo(
            id = "magnit",
            name = "Магнит",
            primaryColor = 0xFFE31E24,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Супермаркеты",
            barcodePattern = Regex("^700\\d{10,13}$")
        ),
        MerchantInfo(
            id = "perekrestok",
            name = "Перекрёсток",
            primaryColor = 0xFF004D25,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Супермаркеты",
            barcodePattern = Regex("^(278|7789)\\d{9,12}$")
        ),
        MerchantInfo(
            id = "lenta",
            name = "Лента",
            primaryColor = 0xFF003399,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Супермаркеты",
            barcodePattern = Regex("^(24|28)\\d{10,14}$")
        ),
        MerchantInfo(
            id = "vkusvill",
            name = "ВкусВилл",
            primaryColor = 0xFF00985F,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Супермаркеты"
        ),
        MerchantInfo(
            id = "chizhik",
            name = "Чижик",
            primaryColor = 0xFFFFCC00,
            onPrimaryColor = 0xFF1C1B1F,
            defaultFormat = "QR_CODE",
            category = "Супермаркеты"
        ),
        MerchantInfo(
            id = "auchan",
            name = "Ашан",
            primaryColor = 0xFFE30613,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Супермаркеты",
            barcodePattern = Regex("^281\\d{10}$")
        ),
        MerchantInfo(
            id = "okey",
            name = "О'КЕЙ",
            primaryColor = 0xFFD81E05,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Супермаркеты"
        ),
        MerchantInfo(
            id = "dixy",
            name = "Дикси",
            primaryColor = 0xFFFF6600,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Супермаркеты"
        ),
        MerchantInfo(
            id = "fixprice",
            name = "Fix Price",
            primaryColor = 0xFF1E50A2,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Супермаркеты"
        ),
        MerchantInfo(
            id = "kb",
            name = "Красное&Белое",
            primaryColor = 0xFFCC0000,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Супермаркеты"
        ),

        // ── Pharmacies ──
        MerchantInfo(
            id = "aprel",
            name = "Аптека Апрель",
            primaryColor = 0xFF2BB673,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Аптеки"
        ),
        MerchantInfo(
            id = "eapteka",
            name = "ЕАптека",
            primaryColor = 0xFF6B38FB,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Аптеки"
        ),
        MerchantInfo(
            id = "rigla",
            name = "Ригла",
            primaryColor = 0xFF00965E,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Аптеки"
        ),

        // ── Cosmetics ──
        MerchantInfo(
            id = "goldapple",
            name = "Золотое Яблоко",
            primaryColor = 0xFFB8FF00,
            onPrimaryColor = 0xFF121212,
            defaultFormat = "QR_CODE",
            category = "Косметика"
        ),
        MerchantInfo(
            id = "rivegauche",
            name = "Рив Гош",
            primaryColor = 0xFF212121,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Косметика"
        ),
        MerchantInfo(
            id = "letoile",
            name = "Л'Этуаль",
            primaryColor = 0xFF002B49,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Косметика"
        ),
        MerchantInfo(
            id = "podryzhka",
            name = "Подружка",
            primaryColor = 0xFFE5007D,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "EAN_13",
            category = "Косметика"
        ),

        // ── Clothing & Sport ──
        MerchantInfo(
            id = "sportmaster",
            name = "Спортмастер",
            primaryColor = 0xFF004B87,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Одежда и спорт"
        ),

        // ── Electronics ──
        MerchantInfo(
            id = "mvideo",
            name = "М.Видео",
            primaryColor = 0xFFE30613,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Электроника"
        ),
        MerchantInfo(
            id = "eldorado",
            name = "Эльдорадо",
            primaryColor = 0xFFD8232A,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Электроника"
        ),
        MerchantInfo(
            id = "dns",
            name = "DNS",
            primaryColor = 0xFFF37021,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Электроника"
        ),

        // ── Repair & Home ──
        MerchantInfo(
            id = "leroymerlin",
            name = "Леман ПРО (Леруа)",
            primaryColor = 0xFF59B231,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Дом и ремонт"
        ),

        // ── Children's goods ──
        MerchantInfo(
            id = "detmir",
            name = "Детский Мир",
            primaryColor = 0xFF0099DA,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "CODE_128",
            category = "Детские товары"
        ),

        // ── Gas stations ──
        MerchantInfo(
            id = "lukoil",
            name = "Лукойл",
            primaryColor = 0xFFED1C24,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "QR_CODE",
            category = "АЗС"
        ),
        MerchantInfo(
            id = "gazpromneft",
            name = "Газпромнефть",
            primaryColor = 0xFF0079C1,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "QR_CODE",
            category = "АЗС"
        ),
        MerchantInfo(
            id = "rosneft",
            name = "Роснефть",
            primaryColor = 0xFFFFD200,
            onPrimaryColor = 0xFF1C1B1F,
            defaultFormat = "CODE_128",
            category = "АЗС"
        ),

        // ── Cafes & restaurants ──
        MerchantInfo(
            id = "dodo",
            name = "Додо Пицца",
            primaryColor = 0xFFFF6900,
            onPrimaryColor = 0xFFFFFFFF,
            defaultFormat = "QR_CODE",
            category = "Кафе и рестораны"
        )
    )

    /**
     * Fallback description for a card outside the catalog. It is not in merchants, so findByName
     * and detectMerchant never return it. A caller has to choose it explicitly when a lookup
     * yields null.
     */
    val defaultMerchant: MerchantInfo = MerchantInfo(
        id = "custom",
        name = "Другая карта",
        primaryColor = 0xFF3F51B5,
        onPrimaryColor = 0xFFFFFFFF,
        defaultFormat = "CODE_128",
        category = "Другое"
    )

    /**
     * Returns the first merchant whose name equals the trimmed input, ignoring case. If none does,
     * it returns the first merchant whose full name occurs inside the input. Example: "  магнит "
     * trims to "магнит" and matches Магнит in the first pass. "Карта Магнит плюс" has no exact
     * match but contains "Магнит", so the second pass returns it. The input must contain the whole
     * name, punctuation included, as with "Леман ПРО (Леруа)". Blank input matches nothing and
     * yields null.
     */
    fun findByName(name: String): MerchantInfo? {
        val trimmed = name.trim()
        // The exact pass runs first, so an exact name wins over an earlier entry whose name merely
        // appears inside the input.
        return merchants.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
            ?: merchants.firstOrNull { trimmed.contains(it.name, ignoreCase = true) }
    }

    /**
     * Identifies a merchant from a payload by regex, and Regex.matches requires the whole string
     * to match. Merchants without a pattern are skipped, because the null-safe call gives null,
     * which is not == true. Overlaps resolve by list order. "2810000000000" (13 digits) fits lenta
     * (28 then 11 digits, within 10..14) and also auchan (281 then 10 digits), and lenta is
     * returned because it is listed first. Likewise, "7789" followed by nine digits fits both
     * pyaterochka and perekrestok, and the result is pyaterochka.
     */
    fun detectMerchant(barcodePayload: String): MerchantInfo? {
        // Only surrounding whitespace is removed. Every pattern accepts digits only, so any inner
        // space, dash or letter makes all of them fail and the result is null.
        val normalized = barcodePayload.trim()
        return merchants.firstOrNull { merchant ->
            merchant.barcodePattern?.matches(normalized) == true
        }
    }
}
