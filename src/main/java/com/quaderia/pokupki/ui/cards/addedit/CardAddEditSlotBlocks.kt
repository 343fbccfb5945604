package com.quaderia.pokupki.ui.cards.addedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.ui.cards.detail.ArrowBackIcon

// Blocks of the card add/edit screen's fixed slots, held by CardAddEditSlots.

// Back button icon of the top bar
internal val backIconBlock: @Composable () -> Unit = { ArrowBackIcon() }

// Gallery button icon of a photo slot
internal val galleryIconBlock: @Composable () -> Unit = {
    Icon(Icons.Rounded.PhotoLibrary, contentDescription = "Выбрать из галереи")
}

// Label of the button that removes a photo
internal val removePhotoLabelBlock = RowSlotBlock {
    Icon(Icons.Rounded.Delete, contentDescription = null)
    Text("Убрать", modifier = Modifier.padding(start = 4.dp))
}

// Label of the save button
internal val saveLabelBlock = RowSlotBlock {
    Icon(Icons.Rounded.Check, contentDescription = null)
    Text("Сохранить", modifier = Modifier.padding(start = 8.dp))
}

/**
 * composableLambdaInstance calls its block as a plain three-argument function, and a composable
 * lambda written here is itself such an instance, which Kotlin's cast reads as two-argument only;
 * this class is a true three-argument function that hands the call on to the composable content.
 */
internal class RowSlotBlock(private val content: @Composable RowScope.() -> Unit) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        content.asComposableSlot<Function3<RowScope, Composer, Int, Unit>>().invoke(scope, composer, changed)
}

internal val merchantLabelBlock: @Composable () -> Unit = { Text("Магазин или сеть") }

internal val merchantIconBlock: @Composable () -> Unit = { Icon(Icons.Rounded.Storefront, contentDescription = null) }

internal val barcodeLabelBlock: @Composable () -> Unit = { Text("Номер штрихкода") }

// Trailing icon of the code field, which opens the scanner
internal val scanIconBlock: @Composable () -> Unit = {
    Icon(Icons.Rounded.QrCodeScanner, contentDescription = "Сканировать код")
}

internal val cardNumberLabelBlock: @Composable () -> Unit = { Text("Номер карты") }

internal val formatLabelBlock: @Composable () -> Unit = { Text("Формат кода") }

internal val notesLabelBlock: @Composable () -> Unit = { Text("Заметки") }

// Camera button icon of a photo slot
internal val cameraIconBlock: @Composable () -> Unit = {
    Icon(Icons.Rounded.PhotoCamera, contentDescription = "Сфотографировать")
}
