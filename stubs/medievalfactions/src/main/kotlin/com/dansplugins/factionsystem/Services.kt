// Stand-in of MedievalFactions' services: only what JarvisTranslator calls, written from its callers.
// Every change answers Success with the stored value, or Failure with the reason it was refused.
package com.dansplugins.factionsystem.service

import com.dansplugins.factionsystem.MedievalFactions
import com.dansplugins.factionsystem.claim.MfClaimedChunk
import com.dansplugins.factionsystem.faction.MfFaction
import com.dansplugins.factionsystem.player.MfPlayer
import com.dansplugins.factionsystem.relationship.MfFactionRelationship
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

sealed class Result<out T>
class Success<out T>(val value: T) : Result<T>()
class Failure(val reason: String) : Result<Nothing>()

class Services(plugin: MedievalFactions) {
    val claimService = MfClaimService()
    val factionRelationshipService = MfFactionRelationshipService()
    val factionService = MfFactionService(plugin, claimService, factionRelationshipService)
    val playerService = MfPlayerService()
}

class MfFactionService(private val plugin: MedievalFactions, private val claims: MfClaimService,
                       private val relationships: MfFactionRelationshipService) {
    private val factions = ConcurrentHashMap<String, MfFaction>()

    fun getFactionByFactionId(id: String): MfFaction? = factions[id]
    fun getFactionByPlayerId(playerId: String): MfFaction? = factions.values.firstOrNull { f -> f.members.any { it.playerId == playerId } }

    /** A new faction has no members and the Owner, Officer and Member roles; names are unique. */
    fun createFaction(name: String, id: String): Result<MfFaction> {
        if (factions.containsKey(id) || factions.values.any { it.name.equals(name, ignoreCase = true) }) return Failure("Faction name or id taken")
        return save(MfFaction(plugin, id, name))
    }

    /** The faction's claims and every relation on either side go with it. */
    fun deleteFactionByFactionId(id: String): Result<Unit> {
        factions.remove(id) ?: return Failure("No such faction")
        claims.deleteAll(id); relationships.deleteAll(id)
        return Success(Unit)
    }

    /** Accepted only from the version last stored; the stored faction gets the next version. */
    @Synchronized fun save(faction: MfFaction): Result<MfFaction> {
        if ((factions[faction.id.value]?.version ?: 0) != faction.version) return Failure("Faction changed since it was read")
        val next = faction.copy(version = faction.version + 1)
        factions[next.id.value] = next
        return Success(next)
    }
}

class MfPlayerService {
    private val players = ConcurrentHashMap<String, MfPlayer>()

    fun getPlayerByPlayerId(id: String): MfPlayer? = players[id]

    /** Accepted only from the version last stored; the stored player gets the next version. */
    @Synchronized fun save(player: MfPlayer): Result<MfPlayer> {
        if ((players[player.id.value]?.version ?: 0) != player.version) return Failure("Player changed since it was read")
        val next = player.copy(version = player.version + 1)
        players[next.id.value] = next
        return Success(next)
    }
}

class MfFactionRelationshipService {
    private val relationships = ConcurrentHashMap<String, MfFactionRelationship>()

    fun getRelationshipByRelationshipId(id: String): MfFactionRelationship? = relationships[id]
    fun deleteRelationshipByRelationshipId(id: String): Result<Unit> =
        if (relationships.remove(id) != null) Success(Unit) else Failure("No such relationship")
    fun save(relationship: MfFactionRelationship): Result<MfFactionRelationship> {
        relationships[relationship.id] = relationship
        return Success(relationship)
    }
    internal fun deleteAll(factionId: String) = relationships.values.removeIf { it.factionId == factionId || it.targetId == factionId }
}

class MfClaimService {
    private val claims = ConcurrentHashMap<Triple<UUID, Int, Int>, MfClaimedChunk>()

    fun getClaim(worldId: UUID, x: Int, z: Int): MfClaimedChunk? = claims[Triple(worldId, x, z)]

    /** A chunk already held by another faction is refused. */
    fun save(claim: MfClaimedChunk): Result<MfClaimedChunk> {
        val key = Triple(claim.worldId, claim.x, claim.z)
        if (claims[key]?.let { it.factionId != claim.factionId } == true) return Failure("Chunk claimed by another faction")
        claims[key] = claim
        return Success(claim)
    }
    fun delete(claim: MfClaimedChunk): Result<Unit> =
        if (claims.remove(Triple(claim.worldId, claim.x, claim.z), claim)) Success(Unit) else Failure("No such claim")
    internal fun deleteAll(factionId: String) = claims.values.removeIf { it.factionId == factionId }
}
