/*
 * Shows a modal sheet with a shopping list's participants and, when present, the family that has
 * access. The owner also gets controls for roles, removal, family access and inviting. Each
 * participant row decides for itself whether to offer its menu, based on isOwner, the current user
 * id and the row's role, and reports changes by user id through the sheet's callbacks. The family
 * access dialog opens through a MutableState that is also handed to FamilyListItemContent, and it
 * is drawn outside the sheet. Every edit only fires a callback, so rows change only when new
 * participants or familyAccess arrive.
 */
package com.quaderia.pokupki.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.model.FamilyMemberAccessConfig
import com.quaderia.pokupki.data.sync.model.ListFamilyDto
import com.quaderia.pokupki.data.sync.model.ListParticipantDto

/**
 * Участники списка и доступ семьи. Владелец меняет роли, исключает участников, настраивает доступ
 * семьи и приглашает новых.
 */
@Composable
fun ListParticipantsBottomSheet(
    listTitle: String,
    participants: List<ListParticipantDto>,
    familyAccess: ListFamilyDto?,
    myFamilyMembers: List<FamilyMemberEntity>,
    isOwner: Boolean,
    currentUserId: String,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onAddParticipant: () -> Unit,
    onChangeParticipantRole: (userId: String, role: String) -> Unit,
    onRemoveParticipant: (String) -> Unit,
    onChangeFamilyRole: ((String) -> Unit)?,
    onChangeFamilyAccess: (accessMode: String, defaultRole: String, memberConfigs: List<FamilyMemberAccessConfig>) -> Unit,
    onClearFamilyAccess: (() -> Unit)?,
) {
    // Shared flag for the family access dialog; this function only clears it, from the dialog's
    // dismiss, and hands the state to FamilyListItemContent below.
    val showFamilyConfigDialog = remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { Text("Участники «$listTitle»", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            // The progress bar is added above the rows while loading rather than replacing them,
            // so existing participants stay visible.
            if (isLoading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            item { with(ParticipantsHeaderContent(participants)) { invoke() } }
            // Rows are keyed by user id, so a row's remembered menu flag stays with the same user
            // when the list reorders, and duplicate user ids would make the lazy list throw.
            items(
                participants.size,
                key = ItemKeyLookup({ it.user.id }, participants),
                contentType = ItemContentTypeLookup(NullContentType, participants)
            ) { index ->
                val participant = participants[index]
                // canManage is simply isOwner; ParticipantItem itself hides the menu for the
                // current user and for owners.
                ParticipantItem(
                    participant = participant,
                    isMe = participant.user.id == currentUserId,
                    canManage = isOwner,
                    onChangeRole = { role -> onChangeParticipantRole(participant.user.id, role) },
                    onRemove = { onRemoveParticipant(participant.user.id) }
                )
            }
            // The family block exists only when familyAccess is non-null, and the nullable role
            // and clear callbacks are passed on unchanged.
            familyAccess?.let { family ->
                item { FamilyTitleItem(family) }
                item {
                    with(FamilyListItemContent(family, isOwner, onChangeFamilyRole, onClearFamilyAccess, showFamilyConfigDialog)) {
                        invoke()
                    }
                }
            }
            // Only the owner gets the invite button, which just calls onAddParticipant.
            if (isOwner) {
                item {
                    Button(
                        onClick = onAddParticipant,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                    ) {
                        Icon(Icons.Rounded.PersonAdd, contentDescription = null)
                        Text("Пригласить", modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }

    // The dialog sits beside the sheet, not inside it, and it also needs familyAccess. If
    // familyAccess becomes null while the flag is true, the dialog disappears but the flag stays
    // set. Closing removes the dialog from composition, so its remembered state is rebuilt from
    // the current family the next time it opens.
    if (showFamilyConfigDialog.value && familyAccess != null) {
        FamilyAccessDialog(
            family = familyAccess,
            members = myFamilyMembers,
            onConfirm = onChangeFamilyAccess,
            onDismiss = { showFamilyConfigDialog.value = false }
        )
    }
}

/**
 * Matching ignores case. Anything other than OWNER or EDITOR, including VIEWER and unknown or
 * blank roles, shows as Читатель, e.g. "editor" gives Редактор.
 */
private fun roleLabel(role: String) = when (role.uppercase()) {
    "OWNER" -> "Владелец"
    "EDITOR" -> "Редактор"
    else -> "Читатель"
}

@Composable
private fun ParticipantItem(
    participant: ListParticipantDto,
    isMe: Boolean,
    canManage: Boolean,
    onChangeRole: (String) -> Unit,
    onRemove: () -> Unit
) {
    val user = participant.user
    val name = user.displayName.ifBlank { user.username }
    // Per-row menu flag; because rows are keyed by user id, it stays with the same participant.
    val showMenu = remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(userId = user.id, displayName = user.displayName, username = user.username, avatarUrl = user.avatarUrl, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(if (isMe) "$name (вы)" else name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(roleLabel(participant.role), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The owner manages everyone but the owner, and not themselves.
        if (canManage && !isMe && !participant.role.equals("OWNER", ignoreCase = true)) {
            // The Box anchors the dropdown to the icon button.
            Box {
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "Действия: $name")
                }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    // The menu switches between two roles: EDITOR becomes VIEWER, and any other
                    // role becomes EDITOR.
                    val isEditor = participant.role.equals("EDITOR", ignoreCase = true)
                    // Closes the menu first, then reports the new role; the role label under the
                    // name changes only when participants comes back updated.
                    DropdownMenuItem(
                        text = { Text(if (isEditor) "Сделать читателем" else "Сделать редактором") },
                        onClick = {
                            showMenu.value = false
                            onChangeRole(if (isEditor) "VIEWER" else "EDITOR")
                        }
                    )
                    // Removal fires at once, with no confirmation step here.
                    DropdownMenuItem(
                        text = { Text("Исключить") },
                        onClick = {
                            showMenu.value = false
                            onRemove()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Card for the family's access, showing the name, the access mode, a role chip and, for the owner,
 * an action menu. The menu's items come entirely from FamilyParticipantMenuContent, which also
 * receives the showMenu state.
 */
@Composable
internal fun FamilyParticipantItem(
    family: ListFamilyDto,
    isOwner: Boolean,
    onConfigureAccess: () -> Unit,
    onUpdateRole: (String) -> Unit,
    onRemove: () -> Unit
) {
    // The role match ignores case, but accessMode below is compared exactly. Only "ALL_FAMILY"
    // written exactly that way shows the member count; every other mode reads as Выбранные
    // участники.
    val isEditor = family.role.equals("EDITOR", ignoreCase = true)
    val showMenu = remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Groups, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(family.name, fontWeight = FontWeight.Medium)
                Text(
                    if (family.accessMode == "ALL_FAMILY") "Вся семья (${family.memberCount})" else "Выбранные участники",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Editors get the secondary container colour for the role chip, and everyone else gets
            // the higher surface container colour.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (isEditor) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                FamilyParticipantRoleLabel(isEditor)()
            }
            if (isOwner) {
                Box {
                    IconButton(onClick = { showMenu.value = true }) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "Действия: семья")
                    }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        with(FamilyParticipantMenuContent(onConfigureAccess, isEditor, onUpdateRole, onRemove, showMenu)) {
                            invoke()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Which family members get the list, and with which role. With no member left out the whole family
 * gets it (ALL_FAMILY); otherwise only the members ticked, each with the chosen role.
 */
@Composable
private fun FamilyAccessDialog(
    family: ListFamilyDto,
    members: List<FamilyMemberEntity>,
    onConfirm: (accessMode: String, defaultRole: String, memberConfigs: List<FamilyMemberAccessConfig>) -> Unit,
    onDismiss: () -> Unit
) {
    // The chosen role starts as the family's current role in upper case, and on save it is applied
    // to every included member.
    val defaultRole = remember { mutableStateOf(family.role.uppercase()) }
    // Holds the ids left out, not the ids included. With ALL_FAMILY nobody starts excluded;
    // otherwise every member missing from memberAccess starts excluded. For example, members A, B
    // and C with memberAccess only for A start with B and C excluded.
    val excludedMemberIds = remember {
        mutableStateListOf<String>().apply {
            if (family.accessMode != "ALL_FAMILY") {
                addAll(members.map { it.userId }.filter { id -> family.memberAccess.none { it.user.id == id } })
            }
        }
    }
    // On save the mode comes from the exclusions. If none are excluded the mode is ALL_FAMILY,
    // even when the family was SELECTED_MEMBERS, so ticking B and C back in the example above
    // saves ALL_FAMILY with configs for A, B and C. Otherwise the mode is SELECTED_MEMBERS, with
    // one config per included member, all carrying defaultRole. With no members the result is
    // ALL_FAMILY and an empty config list. After reporting, the dialog dismisses itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Доступ семьи «${family.name}»") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The role selector is handed the MutableState itself, not its value.
                item { RoleSelectionItem(defaultRole) }
                // Member rows share excludedMemberIds with FamilyAccessItemContent and are keyed
                // by user id.
                items(
                    members.size,
                    key = ItemKeyLookup({ it.userId }, members),
                    contentType = ItemContentTypeLookup(NullContentType, members)
                ) { index -> with(FamilyAccessItemContent(members, excludedMemberIds)) { invoke(index) } }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val accessMode = if (excludedMemberIds.isEmpty()) "ALL_FAMILY" else "SELECTED_MEMBERS"
                val memberConfigs = members
                    .filter { it.userId !in excludedMemberIds }
                    .map { FamilyMemberAccessConfig(it.userId, defaultRole.value) }
                onConfirm(accessMode, defaultRole.value, memberConfigs)
                onDismiss()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
