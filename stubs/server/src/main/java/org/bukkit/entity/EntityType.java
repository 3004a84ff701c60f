// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** Entity kinds with the stand-in class that plays each and its height in blocks. */
public enum EntityType {
    PLAYER(Player.class, 1.8), VILLAGER(Villager.class, 1.95), ZOMBIE(Mob.class, 1.95), HUSK(Mob.class, 1.95),
    COW(Animals.class, 1.4), SHEEP(Animals.class, 1.3), PIG(Animals.class, 0.9), CHICKEN(Animals.class, 0.7),
    RABBIT(Animals.class, 0.5), CAMEL(Animals.class, 2.375), GOAT(Animals.class, 1.3), WOLF(Tameable.class, 0.85),
    ARMOR_STAND(LivingEntity.class, 1.975), ITEM(Item.class, 0.25), ITEM_FRAME(ItemFrame.class, 0.75),
    TEXT_DISPLAY(TextDisplay.class, 0), ITEM_DISPLAY(ItemDisplay.class, 0), BLOCK_DISPLAY(BlockDisplay.class, 0),
    INTERACTION(Interaction.class, 1), EGG(Egg.class, 0.25), POTION(ThrownPotion.class, 0.25), TNT(TNTPrimed.class, 0.98),
    AREA_EFFECT_CLOUD(AreaEffectCloud.class, 0.5);

    private final Class<? extends Entity> type;
    private final double height;

    EntityType(Class<? extends Entity> type, double height) { this.type = type; this.height = height; }

    double height() { return height; }

    /** The first kind played by exactly this class. */
    public static EntityType of(Class<? extends Entity> type) {
        for (EntityType kind : values()) if (kind.type == type) return kind;
        throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
    }

    /** Makes an entity of this kind at the location; it is not in the world until World.add. */
    public <T extends Entity> T create(Class<T> as, Location at) {
        if (this == PLAYER) throw new IllegalArgumentException("Players join, they are not spawned");
        try {
            return as.cast(type.getConstructor(EntityType.class, UUID.class, Location.class).newInstance(this, UUID.randomUUID(), at));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
