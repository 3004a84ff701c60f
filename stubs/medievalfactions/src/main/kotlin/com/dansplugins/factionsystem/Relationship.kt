// Stand-in of MedievalFactions' relations between factions: only what JarvisTranslator calls, written from its callers.
package com.dansplugins.factionsystem.relationship

import java.time.Instant

enum class MfFactionRelationshipType { LIEGE, VASSAL, AT_WAR }

data class MfFactionRelationship(val id: String, val factionId: String, val targetId: String,
                                 val type: MfFactionRelationshipType, val createdAt: Instant?)
