package com.quaderia.pokupki.ui.cards.addedit

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.backIcon
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.barcodeLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.cameraIcon
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.cardNumberLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.formatLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.galleryIcon
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.merchantIcon
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.merchantLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.notesLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.removePhotoLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.saveLabel
import com.quaderia.pokupki.ui.cards.addedit.CardAddEditSlots.scanIcon
import com.quaderia.pokupki.ui.cards.components.CardScannerModal
import com.quaderia.pokupki.ui.cards.detail.DynamicWarningCard
import com.quaderia.pokupki.ui.components.FloatingCameraModal
import com.quaderia.pokupki.util.ImageModelResolver
import com.quaderia.pokupki.util.MerchantCatalog

// Formats BarcodeGenerator can draw, in the names its parseFormat reads.
private val barcodeFormats = listOf(
    "EAN_13", "EAN_8", "UPC_A", "UPC_E", "CODE_128", "CODE_39", "ITF", "CODABAR",
    "QR_CODE", "PDF_417", "DATA_MATRIX", "AZTEC"
)

// Colours offered for a card: the catalogue's merchant colours.
private val cardColorChoices = MerchantCatalog.merchants.map { it.primaryColor }.distinct().take(8)

/**
 * The screen's fixed slots live in CardAddEditSlots in their compiled
 * form; these read one back as a composable slot. Every fixed slot of this file goes through them,
 * so the compiler makes no singletons class of its own for the file.
 */
private fun slot(lambda: Function2<Composer, Int, Unit>): @Composable () -> Unit = lambda.asComposableSlot()

private fun rowSlot(lambda: Function3<RowScope, Composer, Int, Unit>): @Composable RowScope.() -> Unit = lambda.asComposableSlot()

/**
 * Новая карта или правка карты: магазин (по каталогу или по коду), код с форматом и сканером,
 * номер, цвет, заметки и фото обеих сторон.
 */
@Composable
fun CardAddEditScreen(
    viewModel: CardAddEditViewModel,
    onNavigateBack: () -> Unit,
    onShowSnackbar: (String) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    var showScanner by remember { mutableStateOf(false) }
    // Which side the camera or the gallery is filling: true for the front, false for the back.
    var cameraForFront by remember { mutableStateOf<Boolean?>(null) }
    var galleryForFront by remember { mutableStateOf(true) }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.onGalleryPhotoPicked(it, galleryForFront) }
    }

    LaunchedEffect(uiState.isSaved) {
        if (uiState.isSaved) {
            onShowSnackbar("Карта сохранена")
            onNavigateBack()
        }
    }
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let {
            onShowSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (uiState.cardId > 0) "Редактирование карты" else "Новая карта") },
                navigationIcon = { IconButton(onClick = onNavigateBack, content = slot(backIcon)) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = uiState.merchantName,
                onValueChange = viewModel::onMerchantNameChange,
                label = slot(merchantLabel),
                leadingIcon = slot(merchantIcon),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            val query = uiState.merchantName.trim()
            val suggestions = if (query.isEmpty()) emptyList() else MerchantCatalog.merchants
                .filter { it.name.contains(query, ignoreCase = true) && !it.name.equals(query, ignoreCase = true) }
                .take(6)
            if (suggestions.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    suggestions.forEach { merchant ->
                        AssistChip(onClick = { viewModel.onMerchantSelected(merchant) }, label = { Text(merchant.name) })
                    }
                }
            }

            OutlinedTextField(
                value = uiState.barcodePayload,
                onValueChange = viewModel::onBarcodePayloadChange,
                label = slot(barcodeLabel),
                trailingIcon = { IconButton(onClick = { showScanner = true }, content = slot(scanIcon)) },
                modifier = Modifier.fillMaxWidth()
            )
            uiState.dynamicWarning?.let { DynamicWarningCard(it) }
            OutlinedTextField(
                value = uiState.cardNumber,
                onValueChange = viewModel::onCardNumberChange,
                label = slot(cardNumberLabel),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )

            var formatMenuOpen by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(expanded = formatMenuOpen, onExpandedChange = { formatMenuOpen = it }) {
                OutlinedTextField(
                    value = uiState.barcodeFormat,
                    onValueChange = {},
                    readOnly = true,
                    label = slot(formatLabel),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = formatMenuOpen) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                )
                ExposedDropdownMenu(expanded = formatMenuOpen, onDismissRequest = { formatMenuOpen = false }) {
                    barcodeFormats.forEach { format ->
                        DropdownMenuItem(
                            text = { Text(format) },
                            onClick = {
                                viewModel.onBarcodeFormatChange(format)
                                formatMenuOpen = false
                            }
                        )
                    }
                }
            }

            Text("Цвет карты", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The first swatch clears the colour; the card then takes the screen's own.
                (listOf<Long?>(null) + cardColorChoices).forEach { color ->
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(color?.let { Color(it) } ?: MaterialTheme.colorScheme.surfaceContainerHigh)
                            .border(
                                width = if (uiState.color == color) 3.dp else 1.dp,
                                color = MaterialTheme.colorScheme.outline,
                                shape = CircleShape
                            )
                            .clickable { viewModel.onColorChange(color) }
                            .semantics { contentDescription = if (color == null) "Без цвета" else "Цвет карты" }
                    )
                }
            }

            OutlinedTextField(
                value = uiState.notes,
                onValueChange = viewModel::onNotesChange,
                label = slot(notesLabel),
                modifier = Modifier.fillMaxWidth()
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (front in listOf(true, false)) {
                    CardPhotoSlot(
                        title = if (front) "Лицевая сторона" else "Обратная сторона",
                        path = if (front) uiState.frontPhotoPath else uiState.backPhotoPath,
                        onCamera = { cameraForFront = front },
                        onGallery = {
                            galleryForFront = front
                            galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        onRemove = if (front) viewModel::onRemoveFrontPhoto else viewModel::onRemoveBackPhoto,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            Button(
                onClick = viewModel::saveCard,
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth(),
                content = rowSlot(saveLabel)
            )
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }

    cameraForFront?.let { front ->
        FloatingCameraModal(
            onPhotoCaptured = { path ->
                if (front) viewModel.onFrontPhotoCaptured(path) else viewModel.onBackPhotoCaptured(path)
                cameraForFront = null
            },
            onDismiss = { cameraForFront = null }
        )
    }
    if (showScanner) {
        CardScannerModal(
            onBarcodeScanned = { payload, format ->
                viewModel.onBarcodeScanned(payload, format)
                showScanner = false
            },
            onDismiss = { showScanner = false }
        )
    }
}

@Composable
private fun CardPhotoSlot(
    title: String,
    path: String?,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.586f)
                .clip(cardShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center
        ) {
            if (path != null) {
                AsyncImage(
                    model = ImageModelResolver.resolveImageModel(path),
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Row {
                    IconButton(onClick = onCamera, content = slot(cameraIcon))
                    IconButton(onClick = onGallery, content = slot(galleryIcon))
                }
            }
        }
        if (path != null) TextButton(onClick = onRemove, content = rowSlot(removePhotoLabel))
    }
}
