/*
 * Provides the two row kinds on settings cards: an action row and a switch row. Both are drawn by
 * one private SettingRow with an optional icon, a title, a subtitle and a trailing slot. The
 * caller's modifier is applied before the fill and the padding. Because of that, clicking,
 * toggling and dimming cover the whole padded row.
 */
package com.quaderia.pokupki.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Строка-действие карточки настроек. Выключенная строка приглушена и не нажимается.
 */
@Composable
internal fun SettingActionItem(
    title: String,
    subtitle: String,
    icon: ImageVector,
    enabled: Boolean,
    isDestructive: Boolean,
    onClick: () -> Unit
) {
    // Destructive rows tint the icon and title with the error color. The subtitle keeps its muted
    // color either way.
    val color = if (isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // Alpha 0.38 dims everything in a disabled row, subtitle included. clickable with enabled
    // false ignores taps but keeps the row's layout.
    SettingRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        color = color,
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.38f)
    )
}

/**
 * Строка с переключателем; нажатие на всю строку переключает значение.
 */
@Composable
internal fun SettingSwitchItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    icon: ImageVector? = null
) {
    // toggleable on the row handles taps and reports Role.Switch, so accessibility services read
    // the row as a single switch.
    SettingRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
    ) {
        // onCheckedChange is null, so the Switch takes no input itself and only mirrors checked.
        // Taps on it go to the row.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SettingRow(
    title: String,
    subtitle: String,
    icon: ImageVector?,
    color: Color,
    modifier: Modifier,
    trailing: @Composable () -> Unit = {}
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon, the text starts at the row padding, because spacedBy only adds space
        // between children that are present.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
        }
        // weight(1f) lets the texts take the leftover width, which pushes the trailing slot to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = color)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        trailing()
    }
}
