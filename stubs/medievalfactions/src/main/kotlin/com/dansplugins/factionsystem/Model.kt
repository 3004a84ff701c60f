// Stand-in of MedievalFactions' records: only what JarvisTranslator calls, written from its callers.
// Faction and player ids are value classes, so Kotlin gives their copy methods mangled names (copy-…).
package com.dansplugins.factionsystem.faction

import com.dansplugins.factionsystem.MedievalFactions
import com.dansplugins.factionsystem.area.MfPosition
import java.time.Instant
import java.util.UUID

@JvmInline value class MfFactionId(val value: String)

data class MfFaction(
    val plugin: MedievalFactions,
    @get:JvmName("getId") val id: MfFactionId,
    val version: Int,
    val name: String,
    val description: String,
    val members: List<MfFactionMember>,
    val invites: List<String>,
    val flags: MfFlagValues,
    val prefix: String?,
    val home: MfPosition?,
    val bonusPower: Double,
    val autoclaim: Boolean,
    val autounclaim: Boolean,
    val roles: List<MfFactionRole>,
    val defaultPermissionsByName: Map<String, Boolean>,
    val applications: List<String>,
) {
    /** A faction not yet stored: no members, default flags and the Owner, Officer and Member roles. */
    constructor(plugin: MedievalFactions, id: String, name: String) : this(plugin, MfFactionId(id), 0, name, "", emptyList(),
        emptyList(), plugin.flags.defaults(), null, null, 0.0, false, false,
        listOf("Owner", "Officer", "Member").map { MfFactionRole(UUID.randomUUID().toString(), it) }, emptyMap(), emptyList())
}

data class MfFactionRole(val id: String, val name: String)

data class MfFactionMember(val playerId: String, val role: MfFactionRole, val joinedAt: Instant?)

class MfFlag(val name: String, val defaultValue: Any)

/** The plug-in's flags; each is one instance, used as the key of its value. */
class MfFlags {
    val isNeutral = MfFlag("isNeutral", false)
    fun defaults() = MfFlagValues(mapOf(isNeutral to isNeutral.defaultValue))
}

data class MfFlagValues(val values: Map<MfFlag, Any>) {
    operator fun plus(changes: Map<MfFlag, Any>) = MfFlagValues(values + changes)
    val valuesByName: Map<String, Any> get() = values.entries.associate { (flag, value) -> flag.name to value }
}
