/*
 * Shows a read-only field with the current replacement category, anchored to a dropdown that lists
 * each available replacement. The caller owns both MutableState holders: picking an item writes
 * its id and closes the menu. The field shows currentReplacement rather than the selected id, so
 * the caller must turn that id back into a Category for the text to change.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quaderia.pokupki.data.model.Category

@Composable
internal fun ExposedDropdownMenuBoxScope.ReplacementDropdownMenu(
    currentReplacement: Category,
    dropdownExpanded: MutableState<Boolean>,
    availableReplacements: List<Category>,
    selectedReplacementId: MutableState<Long>
) {
    // onValueChange is empty and readOnly is true, so the user cannot type here; menuAnchor
    // positions the menu against this field.
    OutlinedTextField(
        value = currentReplacement.name,
        onValueChange = {},
        readOnly = true,
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        leadingIcon = {
            CategoryLeadingIcon(currentReplacement)
        },
        trailingIcon = {
            ReplacementTrailingIcon(dropdownExpanded)
        },
        shape = RoundedCornerShape(12.dp),
        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
    )

    // Tapping outside the menu only closes it and leaves selectedReplacementId unchanged.
    ExposedDropdownMenu(
        expanded = dropdownExpanded.value,
        onDismissRequest = { dropdownExpanded.value = false }
    ) {
        // An empty list opens a menu with no rows.
        availableReplacements.forEach { cat ->
            DropdownMenuItem(
                text = {
                    ReplacementItemText(cat)
                },
                onClick = {
                    selectedReplacementId.value = cat.id
                    dropdownExpanded.value = false
                },
                leadingIcon = {
                    CategoryLeadingIcon(cat)
                }
            )
        }
    }
}
