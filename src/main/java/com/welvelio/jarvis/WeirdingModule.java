package com.welvelio.jarvis;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Egg;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class WeirdingModule implements Listener {
    /**
     * The item's id string is stored under this key.
     */
    private static final NamespacedKey EI = new NamespacedKey("executableitems", "ei-id");
    private static final int COOLDOWN_TICKS = 60; // 3s between throws
    private static final double IMPACT_DAMAGE = 8.0; // 4 hearts
    private final ItemMetadataOverlay metadata;

    WeirdingModule(Plugin plugin, ItemMetadataOverlay metadata) {
        this.metadata = metadata;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** The throwable weirding module: an ExecutableItems egg with id "jerboa_egg". */
    static boolean module(ItemStack item) {
        return item != null
            && item.getType() == Material.EGG
            && item.hasItemMeta()
            && "jerboa_egg".equals(item.getItemMeta().getPersistentDataContainer()
                .get(EI, PersistentDataType.STRING));
    }

    /** Right-click in hand throws a real egg projectile carrying the module. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void use(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        if (!event.getAction().isRightClick() || !module(item)) return;
        // An earlier listener's denial is respected.
        if (event.useItemInHand() == Event.Result.DENY) return;
        // Denying the vanilla use stops the normal egg throw. Only the projectile launched below
        // flies.
        event.setUseItemInHand(Event.Result.DENY);
        event.setUseInteractedBlock(Event.Result.DENY); // don't interact with the aimed-at block
        // This runs before the cooldown check, so the item is stamped even when no throw follows.
        metadata.stamp(item);

        Player player = event.getPlayer();
        // On cooldown the click does nothing, since vanilla use is already denied.
        if (player.hasCooldown(item)) return;
        // The projectile carries one copy with its id, so hatch and hit can recognise it.
        ItemStack projectileItem = item.asOne(); // real EI module onto the projectile
        Egg egg = player.launchProjectile(Egg.class,
            player.getEyeLocation().getDirection().multiply(1.5),
            projectile -> projectile.setItem(projectileItem));
        if (!egg.isValid()) return; // launch failed: nothing consumed
        player.setCooldown(item, COOLDOWN_TICKS);
        // One is taken only after a launch succeeds. A stack of 1 goes to 0 and is emptied.
        if (player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
        player.getWorld().playSound(player.getLocation(),
            Sound.ENTITY_EGG_THROW, 0.5f, 0.9f);
    }

    /** Module eggs never hatch. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void hatch(PlayerEggThrowEvent event) {
        if (module(event.getEgg().getItem())) event.setHatching(false);
    }

    /** A player-thrown module damages the animal or player it hits;
     *  players only where the world allows PVP. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void hit(ProjectileHitEvent event) {
        // Any egg without the module id is ignored.
        if (!(event.getEntity() instanceof Egg egg) || !module(egg.getItem())) return;
        if (!(egg.getShooter() instanceof Player)) return; // only player-thrown modules
        if (!(event.getHitEntity() instanceof LivingEntity target)) return;
        // Only players and animals are affected
        if (!(target instanceof Player || target instanceof Animals)) return;
        // Centred on the victim's torso, not the feet
        Location point = target.getLocation().add(0, target.getHeight() * 0.5, 0);
        if (target instanceof Player && !target.getWorld().getPVP()) return;
        // The egg is passed as the damage source.
        target.damage(IMPACT_DAMAGE, egg);
        // Twelve smoke particles, spread 0.25 on each axis.
        target.getWorld().spawnParticle(Particle.SMOKE, point, 12, 0.25, 0.25, 0.25, 0.03);
    }
}
