/*
 * Adds two brewing-stand mixes that take sale spice as the ingredient: a blood vial becomes jerboa
 * water or Water of Life by chance, and a potion brought in from another world gets its effect
 * levels raised. The mixes are registered when the server finishes loading, and their fixed
 * results are only placeholders. The brew handler swaps in the real per-slot results and blocks
 * these brews outside Arrakis worlds. Brews without spice stamp their results with the world they
 * were made in, and drinking Water of Life schedules its effects, or rarely death, for the next
 * tick.
 */
package com.welvelio.jarvis;

import io.papermc.paper.potion.PotionMix;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

final class ArrakisBrewing implements Listener {
    /**
     * ID is the custom item id key, the same one CraftedFlight reads as ENGINE; MIX and BOOST_MIX
     * name the two registered mixes, and BOOSTED marks a potion that has already been
     * strengthened.
     */
    private static final NamespacedKey ID = new NamespacedKey("executableitems", "ei-id"), MIX = new NamespacedKey(
            "welvelio", "blood_vial_brew"), BOOST_MIX = new NamespacedKey("welvelio", "imported_potion_spice"),
            BOOSTED = new NamespacedKey("welvelio", "spice_potion_boost");
    private final Plugin plugin; private final ItemMetadataOverlay metadata; private final SurvivalFoodRecipes recipes;
    /**
     * Result templates built in loaded; they stay null until the server load event has run.
     */
    private ItemStack water, life;

    ArrakisBrewing(Plugin plugin, ItemMetadataOverlay metadata, SurvivalFoodRecipes recipes) {
        this.plugin = plugin; this.metadata = metadata; this.recipes = recipes;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * True only for a potion whose custom item id equals the given id; plain potions and other ids
     * fail.
     */
    static boolean vial(ItemStack item, String id) {
        return item != null && item.getType() == Material.POTION && item.hasItemMeta()
                && id.equals(item.getItemMeta().getPersistentDataContainer().get(ID, PersistentDataType.STRING));
    }

    static boolean spice(ItemStack item) {
        return ExchangeInventory.saleSpice(item, "guild") || ExchangeInventory.saleSpice(item, "smuggler");
    }

    /**
     * Maps a roll of 0 to 99: 0-49 gives jerboa water, 50-54 Water of Life, and 55-99 the empty
     * id, which brewed turns into air. So roll 52 yields Water of Life and roll 80 destroys the
     * vial.
     */
    static String outcome(int roll) {
        if (roll < 0 || roll >= 100) throw new IllegalArgumentException("Roll must be in [0,100)");
        return roll < 50 ? "jerboa_water_vial" : roll < 55 ? "water_of_life" : "";
    }

    /** One-in-a-hundred chance that drinking the Water of Life kills. */
    static boolean fatal(int roll) {
        if (roll < 0 || roll >= 100) throw new IllegalArgumentException("Roll must be in [0,100)");
        return roll == 0;
    }

    /**
     * Case-insensitive match on either Arrakis world name, used both for where a brew happens and
     * for an item's recorded origin.
     */
    static boolean arrakis(String world) { return "arrakis".equalsIgnoreCase(world) || "arrakduin".equalsIgnoreCase(world); }

    /**
     * An item counts as imported only when it records an origin world that ItemOrigin.label
     * recognises and that world is not an Arrakis one; items with no recorded origin are not
     * imported.
     */
    static boolean imported(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String origin = item.getItemMeta().getPersistentDataContainer()
                .get(ItemOrigin.WORLD, PersistentDataType.STRING);
        return origin != null && ItemOrigin.label(origin) != null && !arrakis(origin);
    }

    /**
     * Rejects custom items, already boosted potions and potions without effects, so only
     * effect-bearing vanilla-style potions qualify.
     */
    static boolean ordinaryPotion(ItemStack item) {
        return item != null && item.getType() == Material.POTION && item.getItemMeta() instanceof PotionMeta meta
                && !meta.getPersistentDataContainer().has(ID) && !meta.getPersistentDataContainer().has(BOOSTED)
                && !meta.getAllEffects().isEmpty();
    }

    static boolean boostable(ItemStack item) { return ordinaryPotion(item) && imported(item); }

    /**
     * Raises the level by a quarter, rounding half up and capping at amplifier 255: amplifier 0
     * stays 0 because round(1.25) is 1, amplifier 1 gives round(2.5) = 3 minus 1 = 2, and
     * amplifier 3 gives round(5) = 5 minus 1 = 4.
     */
    static int strongerAmplifier(int amplifier) {
        return Math.min(255, Math.round((amplifier + 1) * 1.25f) - 1);
    }

    private static ItemStack boost(ItemStack original) {
        // Works on a clone so the stand's input stack is not modified.
        ItemStack item = original.clone();
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        // All effects, base ones included, are captured before the base type is changed and custom
        // effects are cleared; reading them afterwards would lose them.
        List<PotionEffect> effects = meta.getAllEffects();
        // The shown name is pinned first because switching the base type would otherwise change
        // the name the potion displays.
        if (!meta.hasDisplayName()) meta.displayName(original.effectiveName());
        // Awkward carries no effects, so the originals come back only as the strengthened custom
        // copies instead of stacking with the base.
        meta.setBasePotionType(PotionType.AWKWARD);
        meta.clearCustomEffects();
        for (PotionEffect effect : effects) meta.addCustomEffect(new PotionEffect(effect.getType(),
                effect.getDuration(), strongerAmplifier(effect.getAmplifier()), effect.isAmbient(),
                effect.hasParticles(), effect.hasIcon()), true);
        meta.getPersistentDataContainer().set(BOOSTED, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds and stamps the two templates, then re-registers both mixes, removing each key first
     * so each key holds only the latest mix after a reload.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void loaded(ServerLoadEvent event) {
        try {
            water = recipes.nativeItem("jerboa_water_vial"); life = recipes.nativeItem("water_of_life");
            metadata.stamp(water); metadata.stamp(life);
            var brewer = Bukkit.getPotionBrewer();
            brewer.removePotionMix(MIX);
            brewer.addPotionMix(new PotionMix(MIX, water,
                    PotionMix.createPredicateChoice(item -> vial(item, "blood_vial")),
                    PotionMix.createPredicateChoice(ArrakisBrewing::spice)));
            brewer.removePotionMix(BOOST_MIX);
            // The plain potion result is a placeholder; brewed replaces it per slot with the
            // boosted copy.
            brewer.addPotionMix(new PotionMix(BOOST_MIX, new ItemStack(Material.POTION),
                    PotionMix.createPredicateChoice(ArrakisBrewing::boostable),
                    PotionMix.createPredicateChoice(ArrakisBrewing::spice)));
        } catch (ReflectiveOperationException e) {
            // A failed lookup of the native items becomes an unchecked exception thrown from the
            // load handler.
            throw new IllegalStateException("Arrakis brewing item definitions unavailable", e);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void brewed(BrewEvent event) {
        String world = event.getBlock().getWorld().getName();
        // Brews without spice are ordinary: every non-empty result is stamped with the brewing
        // world as its origin, which is what later makes a potion count as imported elsewhere.
        if (!spice(event.getContents().getIngredient())) {
            for (ItemStack result : event.getResults()) if (result != null && !result.isEmpty()) ItemOrigin.created(result, world);
            return;
        }
        // Until loaded has built the templates, spice brews are left untouched.
        if (water == null || life == null) return;
        // Outside Arrakis the whole brew is cancelled if any of the three bottle slots holds a
        // blood vial or a boostable potion; other spice brews go ahead.
        if (!arrakis(world)) {
            for (int i = 0; i < 3; i++) if (vial(event.getContents().getItem(i), "blood_vial")
                    || boostable(event.getContents().getItem(i))) { event.setCancelled(true); return; }
            return;
        }
        // Each bottle slot is handled on its own, bounded by the results list size; a slot holding
        // neither kind keeps the result already computed.
        for (int i = 0; i < 3 && i < event.getResults().size(); i++) {
            ItemStack input = event.getContents().getItem(i);
            if (boostable(input)) event.getResults().set(i, boost(input));
            else if (vial(input, "blood_vial")) {
                String id = outcome(ThreadLocalRandom.current().nextInt(100));
                // An empty outcome becomes air, which empties that slot and consumes the vial.
                ItemStack result = id.isEmpty() ? new ItemStack(Material.AIR)
                        : (id.equals("water_of_life") ? life : water).clone();
                // Only the new vial results are stamped with an origin; a boosted potion keeps the
                // origin its clone carried.
                if (!result.isEmpty()) ItemOrigin.created(result, world);
                event.getResults().set(i, result);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void consumed(PlayerItemConsumeEvent event) {
        // The effects run in a task on the next tick, after consumption has finished, and the
        // player is checked again there because they may have left or died in between.
        if (!vial(event.getItem(), "water_of_life")) return;
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            if (fatal(ThreadLocalRandom.current().nextInt(100))) {
                // A fatal roll deals maximum damage of the generic kill type.
                player.damage(Float.MAX_VALUE, DamageSource.builder(DamageType.GENERIC_KILL).build());
                return;
            }
            player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 5 * 20, 0));
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60 * 20, 4));
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60 * 20, 4));
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 60 * 20, 7));
            PotionEffect active = player.getPotionEffect(PotionEffectType.ABSORPTION);
            // The amount is set to 30 only when the active absorption effect has amplifier 7, so a
            // different absorption effect already in place keeps its own amount.
            if (active != null && active.getAmplifier() == 7) player.setAbsorptionAmount(32.0 - 2.0);
        });
    }
}
