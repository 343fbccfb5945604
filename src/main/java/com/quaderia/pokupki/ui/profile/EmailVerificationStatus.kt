/*
 * Shows a small one-row badge for the user's email verification state. The single isVerified flag
 * picks both the icon and the label: a check mark with onPrimaryContainer colour when verified,
 * and a warning with onErrorContainer colour when not. The padding and spacing are fixed inside
 * the row.
 */
package com.quaderia.pokupki.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EmailVerificationStatus(isVerified: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A null content description keeps the icon out of accessibility output, because the text
        // beside it already states the status.
        Icon(
            imageVector = if (isVerified) Icons.Rounded.CheckCircle else Icons.Rounded.Warning,
            contentDescription = null,
            tint = if (isVerified) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.size(16.dp)
        )
        // The label uses the same colour condition as the icon tint, so the two always change
        // together.
        Text(
            text = if (isVerified) "Email подтвержден" else "Email не подтвержден (нажмите)",
            style = MaterialTheme.typography.labelMedium,
            color = if (isVerified) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer
        )
    }
}
