// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import standin.Worlds;

/**
 * An entity with health (20), absorption and potion effects. Damage fires the damage event
 * first; a cancelled event does nothing. A mob at 0 health fires EntityDeathEvent and is removed.
 */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private EntityEquipment equipment;
    private double health = 20, absorption;
    private boolean collidable = true, removeWhenFarAway = true;

    public LivingEntity(EntityType type, UUID id, Location at) { super(type, id, at); }

    public double getHealth() { return health; }
    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double amount) { absorption = Math.max(0, amount); }
    @Override public boolean isDead() { return super.isDead() || health <= 0; }

    public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.85, 0); }

    public EntityEquipment getEquipment() {
        if (equipment == null) equipment = this instanceof HumanEntity human ? new EntityEquipment(human.getInventory()) : new EntityEquipment();
        return equipment;
    }

    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }

    /** Absorption adds 4 points a level, as in the game. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        if (effect.getType() == PotionEffectType.ABSORPTION)
            absorption = Math.max(absorption, 4.0 * (effect.getAmplifier() + 1));
        return true;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    /** Spawns the projectile at the eyes, shot by this entity; the function runs before it enters the world. */
    public <T extends Projectile> T launchProjectile(Class<T> type, Vector velocity, Consumer<? super T> function) {
        return getWorld().spawn(getEyeLocation(), type, projectile -> {
            projectile.setShooter(this);
            if (velocity != null) projectile.setVelocity(velocity);
            if (function != null) function.accept(projectile);
        });
    }

    public void damage(double amount) { hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount), false); }

    /** Where the world has PvP off, players and their projectiles do not hurt players. */
    public void damage(double amount, Entity source) {
        if (source == null) { damage(amount); return; }
        Entity attacker = source instanceof Projectile projectile ? projectile.getShooter() : source;
        if (this instanceof Player && attacker instanceof Player && !getWorld().getPVP()) return;
        EntityDamageEvent.DamageCause cause = source instanceof Projectile
                ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK;
        hurt(new EntityDamageByEntityEvent(source, this, cause, amount), false);
    }

    /** Kill damage passes invulnerability and creative mode. */
    public void damage(double amount, DamageSource source) {
        boolean kill = source.getDamageType() == DamageType.GENERIC_KILL;
        hurt(new EntityDamageEvent(this, kill ? EntityDamageEvent.DamageCause.KILL : EntityDamageEvent.DamageCause.CUSTOM, amount), kill);
    }

    boolean immune() { return isInvulnerable(); }

    private void hurt(EntityDamageEvent event, boolean bypass) {
        if (isDead() || !bypass && immune()) return;
        if (Worlds.call(event).isCancelled()) return;
        double left = event.getFinalDamage();
        double absorbed = Math.min(absorption, left);
        absorption -= absorbed;
        health = Math.max(0, health - (left - absorbed));
        if (health <= 0 && !(this instanceof Player)) {
            EntityDeathEvent death = Worlds.call(new EntityDeathEvent(this, new ArrayList<>()));
            remove();
            for (ItemStack drop : death.getDrops()) getWorld().dropItem(getLocation(), drop);
        }
    }
}
