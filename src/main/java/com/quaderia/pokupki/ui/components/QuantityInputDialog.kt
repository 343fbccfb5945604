/*
 * Lets the user type an item quantity in an alert dialog. The field starts from currentQuantity,
 * and the parsed number reaches onConfirm only while the field holds digits.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Ввод количества вручную. Поле принимает только цифры; пределы проверяет тот, кто получает число.
 */
@Composable
fun QuantityInputDialog(
    currentQuantity: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered without a key, so a new currentQuantity does not reset the text while the dialog
    // stays shown.
    var text by remember { mutableStateOf(currentQuantity.toString()) }
    // Parsed again on every recomposition. An empty field gives null, which disables Готово, and
    // leading zeros drop out, so "007" confirms as 7.
    val value = text.toIntOrNull()
    // Input is cut down to at most four digits, so pasting "12a345" leaves "1234" and the largest
    // value is 9999.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Количество") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { input -> text = input.filter { it.isDigit() }.take(4) },
                label = { Text("Штук") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        },
        confirmButton = {
            TextButton(onClick = { value?.let(onConfirm) }, enabled = value != null) { Text("Готово") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
