/*
 * Fills a dropdown menu for one family participant with three actions: access configuration, a
 * role toggle and removal. invoke runs in the menu's ColumnScope. Each item first sets showMenu to
 * false, closing the menu, and only then calls its callback. The role item depends on isEditor: a
 * non-editor gets an item that passes "EDITOR" to onUpdateRole, and an editor gets one that passes
 * "VIEWER".
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * onConfigureAccess, onUpdateRole and onRemove run only from the item clicks, after showMenu has
 * already been set to false.
 */
internal class FamilyParticipantMenuContent(
    private val onConfigureAccess: () -> Unit,
    private val isEditor: Boolean,
    private val onUpdateRole: (String) -> Unit,
    private val onRemove: () -> Unit,
    private val showMenu: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text("Выбор доступа") },
            onClick = {
                showMenu.value = false
                onConfigureAccess()
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Checklist,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }
        )
        HorizontalDivider()
        // Exactly one branch renders, so the menu always has three items separated by two
        // dividers. For a non-editor the item raises the role, and for an editor it lowers it to
        // viewer.
        if (!isEditor) {
            DropdownMenuItem(
                text = { Text("Дать доступ") },
                onClick = {
                    showMenu.value = false
                    onUpdateRole("EDITOR")
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            )
        } else {
            DropdownMenuItem(
                text = { Text("Отнять доступ") },
                onClick = {
                    showMenu.value = false
                    onUpdateRole("VIEWER")
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Visibility,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            )
        }
        HorizontalDivider()
        // Only the removal icon gets an explicit tint, the theme error color. The other icons keep
        // the default tint.
        DropdownMenuItem(
            text = { Text("Исключить") },
            onClick = {
                showMenu.value = false
                onRemove()
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        )
    }
}
