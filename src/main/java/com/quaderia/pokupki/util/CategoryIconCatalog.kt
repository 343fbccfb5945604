/*
 * Maps category icon ids to Material rounded vector icons and Russian display labels.
 * AVAILABLE_ICONS is the fixed, ordered list of choices. getIcon resolves an id against that list
 * and falls back to the generic category icon, so any id still yields something to draw.
 */
package com.quaderia.pokupki.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.DirectionsWalk
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalPharmacy
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.ShoppingBasket
import androidx.compose.ui.graphics.vector.ImageVector

object CategoryIconCatalog {

    /**
     * The ids are the keys getIcon compares, exactly and case-sensitively. If an id were
     * duplicated, only the earlier entry could ever be returned. The list holds 16 entries, and
     * the "category" entry uses the same icon as the fallback in getIcon.
     */
    val AVAILABLE_ICONS = listOf(
        CategoryIconItem("shopping_basket", "Корзина", Icons.Rounded.ShoppingBasket),
        CategoryIconItem("home", "Дом", Icons.Rounded.Home),
        CategoryIconItem("checkroom", "Одежда", Icons.Rounded.Checkroom),
        CategoryIconItem("steps", "Обувь / Прогулка", Icons.Rounded.DirectionsWalk),
        CategoryIconItem("face", "Косметика", Icons.Rounded.Face),
        CategoryIconItem("local_pharmacy", "Аптека", Icons.Rounded.LocalPharmacy),
        CategoryIconItem("devices", "Электроника", Icons.Rounded.Devices),
        CategoryIconItem("directions_car", "Авто", Icons.Rounded.DirectionsCar),
        CategoryIconItem("category", "Другое", Icons.Rounded.Category),
        CategoryIconItem("pets", "Питомцы", Icons.Rounded.Pets),
        CategoryIconItem("build", "Ремонт", Icons.Rounded.Build),
        CategoryIconItem("restaurant", "Еда / Кафе", Icons.Rounded.Restaurant),
        CategoryIconItem("fitness", "Спорт", Icons.Rounded.FitnessCenter),
        CategoryIconItem("book", "Книги / Учёба", Icons.Rounded.MenuBook),
        CategoryIconItem("grass", "Дача / Сад", Icons.Rounded.Grass),
        CategoryIconItem("computer", "Компьютер", Icons.Rounded.Computer)
    )

    fun getIcon(iconId: String): ImageVector {
        // A linear scan over the list: an unknown id, or one with the wrong case such as "Home",
        // gets Icons.Rounded.Category and never null.
        return AVAILABLE_ICONS.firstOrNull { it.id == iconId }?.icon ?: Icons.Rounded.Category
    }
}
