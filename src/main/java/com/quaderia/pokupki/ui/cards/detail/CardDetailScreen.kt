package com.quaderia.pokupki.ui.cards.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quaderia.pokupki.data.model.LoyaltyCard
import com.quaderia.pokupki.theme.cardShape
import com.quaderia.pokupki.ui.cards.cardColors
import com.quaderia.pokupki.util.BarcodeGenerator
import com.quaderia.pokupki.util.DynamicWarning
import com.quaderia.pokupki.util.ImageModelResolver

/**
 * Карта лояльности: её код, построенный на устройстве, предупреждение о динамическом коде, фото
 * сторон и заметки; избранное, правка, удаление и код на весь экран.
 */
@Composable
fun CardDetailScreen(
    viewModel: CardDetailViewModel,
    onBack: () -> Unit,
    onEditCard: (Long) -> Unit,
    onFullscreenCode: (Long) -> Unit,
    showSnackbar: (String, String, (() -> Unit)?) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val card = uiState.card
    var showDeleteDialog by remember { mutableStateOf(false) }

    // The screen leaves composition while the card is edited; coming back reads the card again.
    LaunchedEffect(Unit) { viewModel.loadCard() }
    LaunchedEffect(uiState.isDeleted) {
        if (uiState.isDeleted) {
            showSnackbar("Карта «${card?.merchantName}» удалена", "ОК", null)
            onBack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(card?.merchantName ?: "") },
                navigationIcon = { IconButton(onClick = onBack) { ArrowBackIcon() } },
                actions = {
                    if (card != null) {
                        IconButton(onClick = viewModel::toggleFavorite) {
                            Icon(
                                if (card.isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                                contentDescription = if (card.isFavorite) "Убрать из избранного" else "В избранное"
                            )
                        }
                        IconButton(onClick = { onEditCard(card.id) }) {
                            Icon(Icons.Rounded.Edit, contentDescription = "Редактировать")
                        }
                        IconButton(onClick = { showDeleteDialog = true }) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Удалить")
                        }
                    }
                }
            )
        }
    ) { padding ->
        when {
            uiState.isLoading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            card == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Карта не найдена", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                val (background, content) = cardColors(card)
                Surface(color = background, contentColor = content, shape = cardShape, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(card.merchantName, style = MaterialTheme.typography.titleLarge)
                        Text(card.category, style = MaterialTheme.typography.bodyMedium)
                        // The code sits on white whatever the card's colour, so a till scanner can
                        // read it.
                        Surface(color = Color.White, contentColor = Color.Black, shape = cardShape, modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                CardBarcodeImage(card, Modifier.fillMaxWidth())
                                Text(
                                    BarcodeGenerator.formatCardNumberForDisplay(card.cardNumber ?: card.barcodePayload),
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                }
                Button(
                    onClick = {
                        viewModel.markUsed()
                        onFullscreenCode(card.id)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Rounded.Fullscreen, contentDescription = null)
                    Text("Показать код на кассе", modifier = Modifier.padding(start = 8.dp))
                }
                uiState.dynamicWarning?.let { DynamicWarningCard(it) }
                card.notes?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    card.frontPhotoPath?.let { CardPhoto(it, "Лицевая сторона", Modifier.weight(1f)) }
                    card.backPhotoPath?.let { CardPhoto(it, "Обратная сторона", Modifier.weight(1f)) }
                }
            }
        }
    }

    if (showDeleteDialog && card != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Удалить карту?") },
            text = { Text("Карта «${card.merchantName}» и её фото будут удалены.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteCard()
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("Отмена") } }
        )
    }
}

/** Why a code may stop working at the till, as DynamicCodeDetector tells it. */
@Composable
internal fun DynamicWarningCard(warning: DynamicWarning) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(Icons.Rounded.Warning, contentDescription = null)
            Column {
                Text(warning.title, style = MaterialTheme.typography.titleSmall)
                Text(warning.message, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The card's code drawn on the device; a square for 2D formats, a strip for the others. */
@Composable
internal fun CardBarcodeImage(card: LoyaltyCard, modifier: Modifier = Modifier) {
    val bitmap = remember(card.barcodePayload, card.barcodeFormat) {
        val heightPx = if (BarcodeGenerator.is2D(card.barcodeFormat)) 600 else 240
        BarcodeGenerator.generateBarcodeBitmap(card.barcodePayload, card.barcodeFormat, heightPx = heightPx)
    }
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = "Штрихкод", contentScale = ContentScale.Fit, modifier = modifier)
    } else {
        Text("Код не удалось построить", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun CardPhoto(path: String, description: String, modifier: Modifier) {
    AsyncImage(
        model = ImageModelResolver.resolveImageModel(path),
        contentDescription = description,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .aspectRatio(1.586f)
            .clip(cardShape)
    )
}
