/*
 * Asks how to handle a duplicate item and reports the choice through one of three callbacks. The
 * dialog changes no data and stays on screen until the caller stops showing it.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Товар с таким названием уже есть в списке: объединить количества, добавить отдельно или
 * вернуться к форме.
 */
@Composable
fun DuplicatePromptDialog(
    itemName: String,
    existingQuantity: Int,
    newQuantity: Int,
    onMerge: () -> Unit,
    onKeepBoth: () -> Unit,
    onCancel: () -> Unit
) {
    // A back press or an outside tap counts as Отмена. The merged total is computed only for
    // display: existing 2 and new 3 shows 5 шт., and onMerge receives no numbers.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Товар уже в списке") },
        text = {
            Text("«$itemName» уже есть в списке ($existingQuantity шт.). Объединить — будет ${existingQuantity + newQuantity} шт.")
        },
        confirmButton = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // All three choices are stacked full width in the confirm slot, which leaves
                // dismissButton empty.
                Button(onClick = onMerge, modifier = Modifier.fillMaxWidth()) { Text("Объединить") }
                OutlinedButton(onClick = onKeepBoth, modifier = Modifier.fillMaxWidth()) { Text("Добавить отдельно") }
                TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Отмена") }
            }
        }
    )
}
