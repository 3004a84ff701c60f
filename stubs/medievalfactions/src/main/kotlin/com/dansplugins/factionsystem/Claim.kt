// Stand-in of MedievalFactions' claimed chunks: only what JarvisTranslator calls, written from its callers.
package com.dansplugins.factionsystem.claim

import java.time.Instant
import java.util.UUID

data class MfClaimedChunk(val worldId: UUID, val x: Int, val z: Int, val factionId: String, val claimedAt: Instant?)
