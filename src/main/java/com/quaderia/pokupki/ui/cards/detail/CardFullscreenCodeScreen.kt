package com.quaderia.pokupki.ui.cards.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.util.BarcodeGenerator

/**
 * Код карты на весь экран, чёрным по белому, для сканера на кассе; код можно повернуть поперёк
 * экрана, чтобы штрихкод стал длиннее.
 */
@Composable
fun CardFullscreenCodeScreen(
    viewModel: CardDetailViewModel,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    var rotated by remember { mutableStateOf(false) }

    Surface(color = Color.White, contentColor = Color.Black, modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().systemBarsPadding(), contentAlignment = Alignment.Center) {
            val card = uiState.card
            if (card != null) {
                // Turned a quarter, the code spans the screen's height instead of its width.
                Column(
                    modifier = Modifier
                        .requiredWidth(if (rotated) maxHeight else maxWidth)
                        .rotate(if (rotated) 90f else 0f)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(card.merchantName, style = MaterialTheme.typography.titleLarge)
                    CardBarcodeImage(card, Modifier.fillMaxWidth())
                    Text(
                        BarcodeGenerator.formatCardNumberForDisplay(card.cardNumber ?: card.barcodePayload),
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            } else if (uiState.isLoading) {
                CircularProgressIndicator()
            } else {
                Text("Карта не найдена")
            }
            Box(modifier = Modifier.fillMaxSize()) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart)) { ArrowBackIcon() }
                IconButton(onClick = { rotated = !rotated }, modifier = Modifier.align(Alignment.TopEnd)) { ScreenRotationIcon() }
            }
        }
    }
}
