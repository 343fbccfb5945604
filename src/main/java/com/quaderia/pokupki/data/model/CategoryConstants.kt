/*
 * Defines the fixed category names, an icon name for each, and nine Category records built from
 * both, with sortOrder rising from 0 and isDefault set.
 */
package com.quaderia.pokupki.data.model

object CategoryConstants {
    const val ALL = "Все"
    const val GROCERIES = "Продукты"
    const val HOME = "Дом"
    const val CLOTHES = "Одежда"
    const val SHOES = "Обувь"
    const val COSMETICS = "Косметика"
    const val PHARMACY = "Аптека"
    const val ELECTRONICS = "Электроника"
    const val CAR = "Для машины"
    const val OTHER = "Другое"

    /**
     * Starts with ALL, so it has ten entries; ALL is only a name and has no Category record in
     * DEFAULT_CATEGORIES.
     */
    val ALL_CATEGORIES = listOf(ALL, GROCERIES, HOME, CLOTHES, SHOES, COSMETICS, PHARMACY, ELECTRONICS, CAR, OTHER)
    /**
     * Same order minus ALL: these nine names match DEFAULT_CATEGORIES one for one.
     */
    val ITEM_CATEGORIES = listOf(GROCERIES, HOME, CLOTHES, SHOES, COSMETICS, PHARMACY, ELECTRONICS, CAR, OTHER)
    /**
     * Points at GROCERIES, which is first in ITEM_CATEGORIES and has sortOrder 0 below.
     */
    const val DEFAULT_CATEGORY = GROCERIES

    // Icons for default categories
    const val ICON_GROCERIES = "shopping_basket"
    const val ICON_HOME = "home"
    const val ICON_CLOTHES = "checkroom"
    const val ICON_SHOES = "steps"
    const val ICON_COSMETICS = "face"
    const val ICON_PHARMACY = "local_pharmacy"
    const val ICON_ELECTRONICS = "devices"
    const val ICON_CAR = "directions_car"
    const val ICON_OTHER = "category"

    /**
     * Each record keeps id 0, and createdAt is read from the clock when this object first
     * initializes; sortOrder follows list position from 0 to 8.
     */
    val DEFAULT_CATEGORIES = listOf(
        Category(name = GROCERIES, icon = ICON_GROCERIES, sortOrder = 0, isDefault = true),
        Category(name = HOME, icon = ICON_HOME, sortOrder = 1, isDefault = true),
        Category(name = CLOTHES, icon = ICON_CLOTHES, sortOrder = 2, isDefault = true),
        Category(name = SHOES, icon = ICON_SHOES, sortOrder = 3, isDefault = true),
        Category(name = COSMETICS, icon = ICON_COSMETICS, sortOrder = 4, isDefault = true),
        Category(name = PHARMACY, icon = ICON_PHARMACY, sortOrder = 5, isDefault = true),
        Category(name = ELECTRONICS, icon = ICON_ELECTRONICS, sortOrder = 6, isDefault = true),
        Category(name = CAR, icon = ICON_CAR, sortOrder = 7, isDefault = true),
        Category(name = OTHER, icon = ICON_OTHER, sortOrder = 8, isDefault = true)
    )
}
