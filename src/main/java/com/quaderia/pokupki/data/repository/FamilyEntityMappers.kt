/*
 * Converts family, member and invitation DTOs from sync into local entities. Member and invitation
 * mappers fill empty or missing display text with fallbacks, and invitations get a default status.
 */
package com.quaderia.pokupki.data.repository

import com.quaderia.pokupki.data.local.FamilyEntity
import com.quaderia.pokupki.data.local.FamilyInvitationEntity
import com.quaderia.pokupki.data.local.FamilyMemberEntity
import com.quaderia.pokupki.data.sync.model.FamilyDto
import com.quaderia.pokupki.data.sync.model.FamilyInvitationDto
import com.quaderia.pokupki.data.sync.model.FamilyMemberDto

/**
 * Arguments are positional, so their order must match the FamilyEntity constructor; swapping two
 * fields of the same type would still compile and store wrong data.
 */
internal fun FamilyDto.toEntity(): FamilyEntity = FamilyEntity(
    id,
    name,
    ownerId,
    avatarUrl,
    myRole,
    memberCount,
    createdAt,
    updatedAt
)

/**
 * The display name falls back to the username, then to a fixed placeholder; for example,
 * displayName "" with username "u1" gives "u1".
 */
internal fun FamilyMemberDto.toEntity(): FamilyMemberEntity = FamilyMemberEntity(
    userId = user.id,
    familyId = familyId,
    username = user.username,
    uniqueTag = user.uniqueTag,
    displayName = user.displayName.ifEmpty { user.username }.ifEmpty { "\u041f\u043e\u043b\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C" },
    avatarUrl = user.avatarUrl,
    role = role,
    joinedAt = joinedAt
)

/**
 * A null sender or receiver yields empty-string ids and names, with the placeholder as display
 * name through the final elvis; an empty status is stored as PENDING.
 */
internal fun FamilyInvitationDto.toEntity(): FamilyInvitationEntity = FamilyInvitationEntity(
    id = id,
    familyId = familyId,
    familyName = familyName.ifEmpty { "\u0421\u0435\u043C\u044C\u044F" },
    senderId = sender?.id.orEmpty(),
    senderUsername = sender?.username.orEmpty(),
    senderUniqueTag = sender?.uniqueTag.orEmpty(),
    senderDisplayName = sender?.displayName?.ifEmpty { sender?.username }?.ifEmpty { "\u041F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C" } ?: "\u041F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C",
    senderAvatarUrl = sender?.avatarUrl,
    receiverId = receiver?.id.orEmpty(),
    status = status.ifEmpty { "PENDING" },
    createdAt = createdAt,
    respondedAt = respondedAt
)
