// Stand-in of MedievalFactions' positions: only what JarvisTranslator calls, written from its callers.
package com.dansplugins.factionsystem.area

import java.util.UUID

data class MfPosition(val worldId: UUID, val x: Double, val y: Double, val z: Double, val yaw: Float, val pitch: Float)
