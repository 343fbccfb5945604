/*
 * Turns notification data into a NavigationTarget: a screen route plus an optional main-screen
 * tab, entity ID, entity type and notification type. fromIntent collects raw strings from intent
 * extras and passes them to fromDestinationAndEntity. That method maps four exact destination
 * names itself and hands any other value to resolve, which matches the notification type by
 * prefix. The object keeps no state, so its methods can be called in any order.
 */
package com.quaderia.pokupki.ui.navigation

import android.content.Intent

/**
 * Maps notification data to a [NavigationTarget].
 */
object NotificationDestinationResolver {

    /**
     * Tab indices stored in NavigationTarget.targetTab; of these, only TAB_PURCHASES is used by
     * the code here.
     */
    const val TAB_PURCHASES = 0
    const val TAB_CARDS = 1
    const val TAB_FREQUENT = 2
    const val TAB_SETTINGS = 3

    /**
     * Resolves a notification type, entity ID and entity type into a [NavigationTarget].
     */
    fun resolve(
        type: String?,
        entityId: String? = null,
        entityType: String? = null
    ): NavigationTarget {
        // A missing or blank type cannot be matched, so it leads to the notifications list with no
        // entity.
        if (type.isNullOrBlank()) {
            return NavigationTarget(route = Screen.Notifications.route)
        }

        // Trimming and uppercasing make matching case-insensitive, so " friend_request" matches
        // the FRIEND prefix.
        val upperType = type.trim().uppercase()
        // Blank IDs become null, so a target built here never carries an empty or padded ID.
        val cleanEntityId = entityId?.trim()?.takeIf { it.isNotBlank() }
        val cleanEntityType = entityType?.trim()?.takeIf { it.isNotBlank() }

        // Infer entity type from notification type prefixes if not provided
        val inferredEntityType = cleanEntityType ?: when {
            // This is checked before the plain LIST prefix because LIST_INVITATION types also
            // start with LIST; swapping the two would label invitations as LIST.
            upperType.startsWith("LIST_INVITATION") || upperType.startsWith("SHARED_LIST_INVITE") -> "LIST_INVITATION"
            upperType.startsWith("LIST") || upperType.startsWith("SHARED_LIST") -> "LIST"
            else -> null
        }

        // An entity type supplied by the caller takes precedence over the defaults below, except
        // in the SYSTEM branch, which replaces it.
        return when {
            // Types starting with FRIEND never produce an inferred list type, so without a
            // supplied entity type this falls back to FRIEND.
            upperType.startsWith("FRIEND") -> {
                NavigationTarget(
                    route = Screen.Friends.route,
                    entityId = cleanEntityId,
                    entityType = inferredEntityType ?: "FRIEND",
                    notificationType = upperType
                )
            }
            upperType.startsWith("FAMILY") -> {
                NavigationTarget(
                    route = Screen.Family.route,
                    entityId = cleanEntityId,
                    entityType = inferredEntityType ?: "FAMILY",
                    notificationType = upperType
                )
            }
            // Example: " shared_list_invite_x" becomes SHARED_LIST_INVITE_X, is inferred as
            // LIST_INVITATION, and opens the main screen on tab 0.
            upperType.startsWith("LIST") || upperType.startsWith("SHARED_LIST") -> {
                NavigationTarget(
                    route = Screen.Main.route,
                    targetTab = TAB_PURCHASES,
                    entityId = cleanEntityId,
                    entityType = inferredEntityType,
                    notificationType = upperType
                )
            }
            // This matches SYSTEM prefixes and the exact word NOTIFICATIONS; the entity type is
            // set to SYSTEM whatever the caller passed.
            upperType.startsWith("SYSTEM") || upperType == "NOTIFICATIONS" -> {
                NavigationTarget(
                    route = Screen.Notifications.route,
                    targetTab = null,
                    entityId = cleanEntityId,
                    entityType = "SYSTEM",
                    notificationType = upperType
                )
            }
            else -> {
                // An unrecognised type such as ORDER_SHIPPED still opens the notifications list
                // and keeps any entity ID or entity type found.
                NavigationTarget(
                    route = Screen.Notifications.route,
                    entityId = cleanEntityId,
                    entityType = inferredEntityType,
                    notificationType = upperType
                )
            }
        }
    }

    /**
     * Resolves a destination string and optional entity ID into a [NavigationTarget].
     */
    fun fromDestinationAndEntity(
        destination: String?,
        entityId: String?,
        notificationType: String? = null,
        entityType: String? = null
    ): NavigationTarget? {
        // Unlike resolve, which falls back to the notifications screen, this returns null when no
        // destination is given.
        if (destination.isNullOrBlank()) return null

        // Uppercasing lets "friends" and "Friends" reach the same branch, and this form also
        // becomes the notification type when none is passed.
        val cleanDestination = destination.trim().uppercase()
        val cleanEntityId = entityId?.trim()?.takeIf { it.isNotBlank() }

        // Only four exact names are handled here, and entityType and notificationType are used
        // untrimmed. For PURCHASES with notificationType "list_invitation_new", the entity type
        // becomes LIST_INVITATION; with no notification type, it becomes LIST. Any other
        // destination goes to resolve, with the notification type used if present and the
        // destination otherwise.
        return when (cleanDestination) {
            "NOTIFICATIONS" -> NavigationTarget(
                route = Screen.Notifications.route,
                entityId = cleanEntityId,
                entityType = entityType ?: "SYSTEM",
                notificationType = notificationType ?: cleanDestination
            )
            "FRIENDS" -> NavigationTarget(
                route = Screen.Friends.route,
                entityId = cleanEntityId,
                entityType = entityType ?: "FRIEND",
                notificationType = notificationType ?: cleanDestination
            )
            "FAMILY" -> NavigationTarget(
                route = Screen.Family.route,
                entityId = cleanEntityId,
                entityType = entityType ?: "FAMILY",
                notificationType = notificationType ?: cleanDestination
            )
            "PURCHASES" -> NavigationTarget(
                route = Screen.Main.route,
                targetTab = TAB_PURCHASES,
                entityId = cleanEntityId,
                entityType = entityType ?: if (notificationType?.contains("INVITATION", ignoreCase = true) == true) "LIST_INVITATION" else "LIST",
                notificationType = notificationType ?: cleanDestination
            )
            else -> resolve(
                type = notificationType ?: cleanDestination,
                entityId = cleanEntityId,
                entityType = entityType
            )
        }
    }

    /**
     * Resolves a navigation target from the extras of an Android intent.
     */
    fun fromIntent(intent: Intent?): NavigationTarget? {
        if (intent == null) return null

        // Keys are tried in order and the first String extra found wins; because the shared "type"
        // key appears here and in the notification type lookup, a payload carrying only "type"
        // fills both values.
        val destination = intent.getStringExtra("extra_destination")
            ?: intent.getStringExtra("destination")
            ?: intent.getStringExtra("type")

        // Three key spellings are accepted for the same entity ID.
        val entityId = intent.getStringExtra("extra_entity_id")
            ?: intent.getStringExtra("relatedEntityId")
            ?: intent.getStringExtra("entityId")

        val notificationType = intent.getStringExtra("extra_notification_type")
            ?: intent.getStringExtra("type")

        val entityType = intent.getStringExtra("extra_entity_type")
            ?: intent.getStringExtra("relatedEntityType")

        // Example: an intent with only type=friend_request gives destination FRIEND_REQUEST, which
        // matches no exact name, so resolve routes it to the friends screen with entity type
        // FRIEND.
        return fromDestinationAndEntity(destination, entityId, notificationType, entityType)
    }
}
