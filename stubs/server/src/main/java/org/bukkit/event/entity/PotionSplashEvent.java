// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

/** Has its own handlers: a splash is not reported to ProjectileHitEvent handlers. */
public class PotionSplashEvent extends ProjectileHitEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<LivingEntity, Double> intensities;

    /** affectedEntities maps each entity in range to its intensity (0..1); the server applies the effects by getIntensity. */
    public PotionSplashEvent(ThrownPotion potion, Entity hitEntity, Map<LivingEntity, Double> affectedEntities) { super(potion, hitEntity); intensities = new LinkedHashMap<>(affectedEntities); }

    @Override public ThrownPotion getEntity() { return (ThrownPotion) entity; }
    public ThrownPotion getPotion() { return getEntity(); }
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(intensities.keySet()); }
    public double getIntensity(LivingEntity entity) { return intensities.getOrDefault(entity, 0D); }
    /** An intensity of 0 or less takes the entity out of the splash. */
    public void setIntensity(LivingEntity entity, double intensity) { if (intensity <= 0D) intensities.remove(entity); else intensities.put(entity, Math.min(intensity, 1D)); }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
