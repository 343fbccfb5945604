/*
 * Draws a circular user avatar: a remotely loaded image when ImageModelResolver returns a model,
 * otherwise a letter on a filled circle. The model is cached per userId and avatarUrl. Both
 * branches share the same size, circle clip and optional click handler. The same private
 * placeholder covers both a missing model and a failed image load.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.quaderia.pokupki.util.ImageModelResolver
import java.util.Locale

/**
 * Общий компонент аватара: если есть модель изображения — грузим, иначе буква на круге.
 */
@Composable
fun UserAvatar(
    userId: String,
    displayName: String? = null,
    username: String? = null,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    textSize: TextUnit = 18.sp,
    contentDescription: String = "Аватар",
    avatarUrl: String? = null,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Recomputed only when userId or avatarUrl changes; a change to displayName or username alone
    // keeps the cached model.
    val model = remember(userId, avatarUrl) {
        ImageModelResolver.resolveAvatarModel(avatarUrl, userId)
    }
    val base = modifier
        .size(size)
        .clip(CircleShape)
    // Clickable comes after the clip, so the touch area and its indication stay inside the circle.
    val withClick = if (onClick != null) base.clickable(onClick = onClick) else base

    // A null model skips the image request entirely and shows the letter at once.
    if (model != null) {
        val request = ImageRequest.Builder(context)
            .data(model)
            .crossfade(true)
            .build()
        // While loading, a plain surfaceVariant fill occupies the circle; on error the letter
        // placeholder replaces it.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = withClick,
            loading = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
            },
            error = {
                AvatarPlaceholder(displayName, username, textSize)
            },
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = withClick,
            contentAlignment = Alignment.Center
        ) {
            AvatarPlaceholder(displayName, username, textSize)
        }
    }
}

@Composable
private fun AvatarPlaceholder(name: String?, handle: String?, textSize: TextUnit) {
    // Первая непробельная буква имени, иначе первая буква ника без "@"
    val initials = name?.firstOrNull { !it.isWhitespace() }?.toString()?.uppercase(Locale.ROOT)
        ?: handle?.removePrefix("@")?.firstOrNull()?.toString()?.uppercase(Locale.ROOT)
        ?: "П"
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initials,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = textSize,
            fontWeight = FontWeight.Bold
        )
    }
}
