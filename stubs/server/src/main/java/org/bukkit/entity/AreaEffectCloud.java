// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** A lingering cloud applying a base potion and custom effects. */
public class AreaEffectCloud extends Entity {
    private final List<PotionEffect> custom = new ArrayList<>();
    private PotionType base;
    private Entity source;

    public AreaEffectCloud(EntityType type, UUID id, Location at) { super(type, id, at); }

    public PotionType getBasePotionType() { return base; }
    public void setBasePotionType(PotionType base) { this.base = base; }
    public List<PotionEffect> getCustomEffects() { return List.copyOf(custom); }
    /** An effect of a type already there replaces it only with overwrite. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        if (!overwrite && custom.stream().anyMatch(e -> e.getType() == effect.getType())) return false;
        custom.removeIf(e -> e.getType() == effect.getType());
        return custom.add(effect);
    }
    public Entity getSource() { return source; }
    public void setSource(Entity source) { this.source = source; }
}
