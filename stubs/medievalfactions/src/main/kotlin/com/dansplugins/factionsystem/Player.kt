// Stand-in of MedievalFactions' player record: only what JarvisTranslator calls, written from its callers.
package com.dansplugins.factionsystem.player

import com.dansplugins.factionsystem.MedievalFactions

@JvmInline value class MfPlayerId(val value: String)

data class MfPlayer(
    @get:JvmName("getId") val id: MfPlayerId,
    val version: Int,
    val name: String?,
    val power: Double,
    val powerAtLogout: Double,
    val isBypassEnabled: Boolean,
    val chatChannel: String?,
    val fixedPower: Double?,
) {
    /** A player not yet stored; a null power starts at the plug-in's initial power. */
    constructor(plugin: MedievalFactions, id: String, name: String?, power: Double?) :
        this(MfPlayerId(id), 0, name, power ?: plugin.initialPower, power ?: plugin.initialPower, false, null, null)
}
