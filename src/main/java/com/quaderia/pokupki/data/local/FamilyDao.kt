/*
 * Local copy of one family, its members and incoming invitations, each exposed as a Flow for
 * observers. setInvitations and setFamilyState swap a table's whole contents inside one Room
 * transaction. Observers therefore see the old set or the new one, never the emptied state in
 * between.
 */
package com.quaderia.pokupki.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface FamilyDao {
    /**
     * LIMIT 1 has no ORDER BY, so it depends on the table holding at most one row; setFamilyState
     * keeps that true by clearing the table before each insert.
     */
    @Query("SELECT * FROM families LIMIT 1")
    fun getFamily(): Flow<FamilyEntity?>

    @Query("SELECT * FROM families LIMIT 1")
    suspend fun getFamilyDirect(): FamilyEntity?

    @Query("SELECT * FROM family_members")
    fun getMembers(): Flow<List<FamilyMemberEntity>>

    /**
     * id breaks ties between invitations with the same createdAt, so the order is stable.
     */
    @Query("SELECT * FROM family_invitations ORDER BY createdAt DESC, id ASC")
    fun getIncomingInvitations(): Flow<List<FamilyInvitationEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFamily(family: FamilyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(members: List<FamilyMemberEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvitations(invitations: List<FamilyInvitationEntity>)

    @Query("DELETE FROM family_members WHERE familyId = :familyId")
    suspend fun clearMembersForFamily(familyId: String)

    @Query("DELETE FROM families")
    suspend fun clearFamily()

    @Query("DELETE FROM family_members")
    suspend fun clearMembers()

    @Query("DELETE FROM family_invitations")
    suspend fun clearInvitations()

    @Query("DELETE FROM family_invitations WHERE id = :id")
    suspend fun removeInvitation(id: String)

    /**
     * An empty list leaves the invitations table empty.
     */
    @Transaction
    suspend fun setInvitations(invitations: List<FamilyInvitationEntity>) {
        clearInvitations()
        if (invitations.isNotEmpty()) {
            insertInvitations(invitations)
        }
    }

    /**
     * A null family clears both tables, and any members passed with it are dropped. clearMembers
     * removes members of every family, unlike clearMembersForFamily.
     */
    @Transaction
    suspend fun setFamilyState(family: FamilyEntity?, members: List<FamilyMemberEntity>) {
        clearFamily()
        clearMembers()
        if (family != null) {
            insertFamily(family)
            if (members.isNotEmpty()) {
                insertMembers(members)
            }
        }
    }
}
