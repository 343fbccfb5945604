/*
 * Shows a user-chosen wallpaper image full screen behind other content, fading it in and out over
 * 350 ms. On top of the image it draws a theme-colored scrim and soft gradient bands at the top
 * and bottom edges. The path is turned into a File, checked on disk and wrapped in a Coil request,
 * and each step is cached with remember so it reruns only when the path changes. Scrim opacity is
 * picked from the theme's darkness and the given wallpaper luminance, then clamped to a fixed
 * range.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.quaderia.pokupki.data.preferences.WallpaperMode
import java.io.File

/**
 * Renders nothing when the mode is NONE, the path is null or blank, or the file is missing. The
 * default luminance of 0.5 lands in the middle band of the scrim rules.
 */
@Composable
fun WallpaperBackground(
    wallpaperMode: WallpaperMode,
    wallpaperPath: String?,
    wallpaperLuminance: Float = 0.5f,
    scrimAlpha: Float = 0.11f,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    val hasWallpaper = wallpaperMode != WallpaperMode.NONE && !wallpaperPath.isNullOrBlank()
    val wallpaperFile = remember(wallpaperPath) {
        if (wallpaperPath.isNullOrBlank()) null else File(wallpaperPath)
    }
    // The disk check runs once per File instance, not on every recomposition.
    val wallpaperExists = remember(wallpaperFile) { wallpaperFile?.exists() == true }
    // Crossfade makes the decoded image blend in on top of the outer fade-in.
    val wallpaperRequest = remember(wallpaperFile) {
        wallpaperFile?.let {
            ImageRequest.Builder(context)
                .data(it)
                .crossfade(true)
                .build()
        }
    }

    AnimatedVisibility(
        visible = hasWallpaper && wallpaperExists,
        modifier = modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(350)),
        exit = fadeOut(animationSpec = tween(350)),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // A null request, meaning there is no path, leaves the Box empty.
            wallpaperRequest?.let { request ->
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                // A surface luminance below 0.5 counts as a dark theme, so the scrim darkens in
                // dark mode and lightens in light mode.
                val isCurrentDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                val scrimBase = if (isCurrentDark) Color.Black else Color.White

                // Scrim strength depends on both the theme and how bright the wallpaper is
                val effectiveScrimAlpha = if (isCurrentDark) {
                    when {
                        // Example: with the default 0.11 and luminance 0.8, 0.11 * 1.5 = 0.165 is
                        // raised to the 0.18 floor.
                        wallpaperLuminance > 0.7f -> {
                            (scrimAlpha * 1.5f).coerceIn(0.18f, 0.26f)
                        }
                        // A luminance of exactly 0.35 or 0.7 falls through to the middle band.
                        // With 0.11, 0.11 * 0.8 = 0.088 stays in range.
                        wallpaperLuminance < 0.35f -> {
                            (scrimAlpha * 0.8f).coerceIn(0.06f, 0.10f)
                        }
                        else -> {
                            // The default 0.11 passes unchanged through 0.10 to 0.16.
                            scrimAlpha.coerceIn(0.10f, 0.16f)
                        }
                    }
                } else {
                    when {
                        // With 0.11, 0.11 * 1.2 = 0.132 stays within 0.12 to 0.18.
                        wallpaperLuminance > 0.7f -> {
                            (scrimAlpha * 1.2f).coerceIn(0.12f, 0.18f)
                        }
                        // With 0.11, 0.11 * 0.7 = 0.077 stays within 0.06 to 0.10.
                        wallpaperLuminance < 0.35f -> {
                            (scrimAlpha * 0.7f).coerceIn(0.06f, 0.10f)
                        }
                        else -> {
                            scrimAlpha.coerceIn(0.08f, 0.14f)
                        }
                    }
                }

                // Declared after AsyncImage so the scrim paints over the whole image.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(scrimBase.copy(alpha = effectiveScrimAlpha))
                )

                // Used for both the top and bottom bands.
                val topEdgeColor = if (isCurrentDark) Color.Black else Color.White
                // statusBarsPadding adds the status-bar inset, so the band covers the inset plus
                // 36 dp. It fades from the edge color to transparent going down.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(36.dp)
                        .align(Alignment.TopCenter)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    topEdgeColor.copy(alpha = if (isCurrentDark) 0.30f else 0.20f),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                // Mirrors the top band: it covers the navigation-bar inset plus 52 dp and grows
                // opaque toward the bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .height(52.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    topEdgeColor.copy(alpha = if (isCurrentDark) 0.30f else 0.20f),
                                ),
                            ),
                        ),
                )
            }
        }
    }
}
