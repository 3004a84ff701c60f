/*
 * Turns permit JSON into in-game inventory exchanges for starter kits, research templates, meat,
 * supply and cargo turn-ins. Each action first checks that the permit's server matches this one,
 * that the player is online, alive and in Survival or Adventure, and that the player is near the
 * NPC whose UUID the permit names. It then builds any items locally and hands the transaction to
 * ExchangeInventory. The returned receipt goes to QuestObservations, and the player gets a
 * message. Stored receipts are reported again when a player joins, 100 ticks later, through
 * recover.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Starter-kit execution and research-template fabrication behind certified permits. */
final class StarterKitFlow implements Listener {
    private final Plugin plugin;
    private final ExchangeInventory inventory;
    private final ItemDesignPreview builder;
    private final QuestObservations observations;
    /**
     * Every permit's server field must equal this value, and the meat turn-in also requires it to
     * be arrakis.
     */
    private final String server;
    /**
     * Marks the quartermaster villager; nearby only checks that a BYTE value exists under this key
     * and never reads it.
     */
    private static final NamespacedKey NPC = new NamespacedKey("welvelio", "quartermaster");

    StarterKitFlow(Plugin plugin, ExchangeInventory inventory, ItemDesignPreview builder,
                   QuestObservations observations, String server) {
        this.plugin = plugin; this.inventory = inventory; this.builder = builder; this.observations = observations; this.server = server;
        // The flow registers itself here, so the join handler runs as soon as it is constructed.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Returns the closest marked villager within 5 blocks horizontally and 3 vertically, and
     * throws IllegalArgumentException with a player-facing message instead of returning null.
     */
    UUID nearby(Player p) {
        // Because && binds tighter than ||, the last clause rejects any mode that is neither
        // Survival nor Adventure; off-main-thread calls, offline players and dead players are
        // rejected as well.
        if(!Bukkit.isPrimaryThread() || !p.isOnline() || p.isDead()
           || p.getGameMode() != GameMode.SURVIVAL && p.getGameMode() != GameMode.ADVENTURE)
            throw new IllegalArgumentException("Visit the quest quartermaster in Survival or Adventure mode.");
        // Squared distance keeps the same ordering as real distance without a square root; on a
        // tie, the first entity the stream meets wins.
        return p.getNearbyEntities(5, 3, 5).stream()
            .filter(e -> e instanceof Villager && e.getPersistentDataContainer().has(NPC, PersistentDataType.BYTE))
            .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation()))).map(Entity::getUniqueId)
            .orElseThrow(() -> new IllegalArgumentException("Stand near Gurney's quartermaster and reopen this quest."));
    }

    /**
     * Works like nearby but matches any living entity whose quest_character string equals role;
     * role.equals(null) is false, so untagged entities are skipped.
     */
    UUID questCharacter(Player p, String role) {
        if(!Bukkit.isPrimaryThread() || !p.isOnline() || p.isDead()
           || p.getGameMode() != GameMode.SURVIVAL && p.getGameMode() != GameMode.ADVENTURE)
            throw new IllegalArgumentException("Visit the named quest contact in Survival or Adventure mode.");
        NamespacedKey characterKey = new NamespacedKey("welvelio", "quest_character");
        return p.getNearbyEntities(5, 3, 5).stream()
            .filter(e -> e instanceof LivingEntity && role.equals(e.getPersistentDataContainer()
                .get(characterKey, PersistentDataType.STRING)))
            .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation()))).map(Entity::getUniqueId)
            .orElseThrow(() -> new IllegalArgumentException("Stand near the named mission contact and reopen this quest."));
    }

    /**
     * These four ids are the only ones part can fabricate, and each is pinned to the material the
     * permit must also declare.
     */
    private static final Map<String, Material> PARTS = Map.of(
        "starter-repair-plate-v1", Material.IRON_INGOT,
        "starter-binding-patch-v1", Material.LEATHER,
        "starter-tool-fitting-v1", Material.COPPER_INGOT,
        "starter-calibration-piece-v1", Material.QUARTZ
    );

    /**
     * Rejects a definition whose material differs from the pinned one: for example, id
     * starter-binding-patch-v1 must come with material minecraft:leather, otherwise the permit
     * fails before any item exists.
     */
    private ItemStack part(JsonObject d) {
        String id = d.get("id").getAsString();
        Material material = PARTS.get(id);
        if(material == null || !d.get("material").getAsString().equals("minecraft:"+material.name().toLowerCase(java.util.Locale.ROOT)))
            throw new IllegalArgumentException("The repair component definition changed.");
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(d.get("name").getAsString(), NamedTextColor.GREEN));
        meta.lore(List.of(Component.text(d.get("purpose").getAsString(), NamedTextColor.GRAY)));
        var data = meta.getPersistentDataContainer();
        // The part carries its id twice, under starter_part and under the generic item key, plus
        // fixed quality, mark, class and policy tags.
        data.set(new NamespacedKey("welvelio","starter_part"), PersistentDataType.STRING, id);
        data.set(new NamespacedKey("welvelio","item"), PersistentDataType.STRING, id);
        data.set(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING, "uncommon");
        data.set(ItemMetadataOverlay.MARK, PersistentDataType.STRING, "1");
        data.set(ItemMetadataOverlay.CLASS, PersistentDataType.STRING, "resource");
        data.set(ItemMetadataOverlay.POLICY, PersistentDataType.STRING, "s1-item-metadata-v1");
        // getItemMeta hands back a copy, so without setItemMeta the name, lore and tags would all
        // be lost.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Journal-access permits skip the quartermaster proximity check but keep the same player-state
     * checks; all others must name the nearest quartermaster's UUID.
     */
    void execute(Player p, JsonObject permit) throws Exception {
        // The server check runs first, so a permit from another world fails before any entity
        // lookup.
        if(!server.equals(permit.get("server").getAsString())) throw new IllegalArgumentException("Return to the same world to confirm this action.");
        if(permit.has("access") && "journal".equals(permit.get("access").getAsString())) {
            if(!Bukkit.isPrimaryThread() || !p.isOnline() || p.isDead()
                || p.getGameMode()!=GameMode.SURVIVAL && p.getGameMode()!=GameMode.ADVENTURE)
                throw new IllegalArgumentException("Open /start in Survival or Adventure mode.");
        } else {
            UUID npc = nearby(p);
            if(!npc.toString().equals(permit.get("npcUuid").getAsString())) throw new IllegalArgumentException("Return to the same quartermaster to confirm this action.");
        }
        // instanceId goes through UUID.fromString, so a malformed value throws before any item is
        // built, and the normalised string is the one stored.
        String operation=permit.get("operation").getAsString(), instance=UUID.fromString(permit.get("instanceId").getAsString()).toString();
        ArrayList<ItemStack> kit=new ArrayList<>();
        ArrayList<ItemStack> parts=new ArrayList<>();
        for(var value: permit.getAsJsonArray("items")) {
            // Every kit entry must have quantity exactly 1; any other count aborts the whole
            // permit before the exchange.
            JsonObject d=value.getAsJsonObject(); if(d.get("quantity").getAsInt()!=1) throw new IllegalArgumentException("Invalid starter quantity");
            ItemStack item=builder.issue(d, true); ItemMeta meta=item.getItemMeta();
            // Only obtain items get the instance id, an armour slot tag and half durability; for a
            // chestplate with max durability 80, the damage is round(80 * 0.5) = 40.
            if(operation.equals("obtain")) {
                meta.getPersistentDataContainer().set(new NamespacedKey("welvelio","starter_instance"), PersistentDataType.STRING, instance);
                String material = item.getType().name().toLowerCase(java.util.Locale.ROOT);
                // The slot tag comes from the material name suffix, so a tool such as a shovel
                // gets no slot tag.
                for(String slot:List.of("helmet","chestplate","leggings","boots")) if(material.endsWith("_"+slot)) meta.getPersistentDataContainer().set(new NamespacedKey("welvelio","starter_slot"), PersistentDataType.STRING, slot);
                if(meta instanceof Damageable damage) damage.setDamage(Math.round(item.getType().getMaxDurability()*0.5f));
            }
            item.setItemMeta(meta); kit.add(item);
        }
        for(var value:permit.getAsJsonArray("parts")) parts.add(part(value.getAsJsonObject()));
        // ExchangeInventory performs the swap; a starter-parts receipt is only messaged here and
        // is not reported to observations.
        var receipt=inventory.starter(p,permit,kit,parts);
        if(!receipt.kind().equals("starter-parts")) emit(p,receipt);
        // Any operation other than obtain or parts gets the surrender message.
        p.sendMessage(operation.equals("obtain") ? "Your half-durability House T0 stillsuit and wooden spice shovel are ready."
            : operation.equals("parts") ? "Four repair parts prepared. Return with your original starter armour."
            : "Original armour and four repair parts surrendered. Claim Repair Your Starter Kit in this quest menu to receive its intact replacement.");
    }

    /**
     * Unlike execute, this always requires the quartermaster, and it checks server and NPC in a
     * single condition.
     */
    void research(Player p, JsonObject permit) throws Exception {
        UUID npc=nearby(p);
        if(!server.equals(permit.get("server").getAsString()) || !npc.toString().equals(permit.get("npcUuid").getAsString())) throw new IllegalArgumentException("Return to the same quartermaster.");
        // The template token is issued only when the permit carries tokenDefinition, and whether
        // it was issued also chooses the message.
        var token=permit.has("tokenDefinition") ? builder.issue(permit.getAsJsonObject("tokenDefinition"), true) : null;
        emit(p,inventory.research(p,permit,token));
        p.sendMessage(token == null ? "Research samples surrendered. Refresh the quest and claim its verified reward to unlock the template."
            : "Upgrade template prepared. Claim this research quest for its XP and organisation reward; bring the template and original equipment to the workshop.");
    }

    void meatTurnin(Player p, JsonObject permit) throws Exception {
        // The contact is found by a fixed role, and the turn-in is allowed only while this server
        // is arrakis.
        UUID npc=questCharacter(p,"shadout_mapes");
        if(!"arrakis".equals(server) || !server.equals(permit.get("server").getAsString()) || !npc.toString().equals(permit.get("npcUuid").getAsString()))
            throw new IllegalArgumentException("Return to Shadout Mapes on Arrakis.");
        var receipt=inventory.meatTurnin(p,permit);
        emitMeat(p,receipt);
        p.sendMessage("Cooked Jerboa meat surrendered. Refresh your Fremen journal to claim the verified reward.");
    }

    void supplyTurnin(Player p, JsonObject permit) throws Exception {
        // The contact role comes from the permit's role field.
        UUID npc=questCharacter(p,permit.get("role").getAsString());
        // The pattern match binds jp only for a JavaPlugin; the config flag defaults to false, so
        // a missing setting blocks the turn-in.
        if(!server.equals(permit.get("server").getAsString()) || !npc.toString().equals(permit.get("npcUuid").getAsString())
           || !(plugin instanceof JavaPlugin jp) || !jp.getConfig().getBoolean("pol-contract-observations-enabled", false))
            throw new IllegalArgumentException("Return to the active named quest contact.");
        var receipt=inventory.supplyTurnin(p,permit);
        emitSupply(p,receipt);
        p.sendMessage("Mission supplies surrendered. Refresh your Reputation journal to claim the verified reward.");
    }

    private void emitSupply(Player p, ExchangeInventory.SupplyReceipt receipt) {
        observations.supply(p,receipt.kind(),receipt.id(),receipt.occurredAt());
    }

    void cargo(Player p, JsonObject permit) throws Exception {
        // The contact role comes from npcRole, and the same config flag gates this action.
        UUID npc=questCharacter(p,permit.get("npcRole").getAsString());
        if(!server.equals(permit.get("server").getAsString()) || !npc.toString().equals(permit.get("npcUuid").getAsString())
           || !(plugin instanceof JavaPlugin jp) || !jp.getConfig().getBoolean("pol-contract-observations-enabled", false))
            throw new IllegalArgumentException("Return to the original mission cargo contact.");
        var receipt=inventory.cargo(p,permit); emitCargo(p,receipt);
        // cargo_seal messages split on the optional deferParcel flag; cargo_pickup has its own
        // message, and every other kind is treated as a surrender.
        p.sendMessage(receipt.kind().equals("cargo_seal")
            ? permit.has("deferParcel") && permit.get("deferParcel").getAsBoolean()
            ? "Your original supplies are sealed in Edric's mission escrow for the accepted clan carrier."
            : "Your original mission supplies were sealed. Keep the parcel and take the assigned Guild passage."
            : receipt.kind().equals("cargo_pickup") ? "Original sealed parcel collected; take the assigned Guild passage."
            : "Original sealed cargo surrendered; wait for the verified mission receipt.");
    }

    private void emitCargo(Player p, ExchangeInventory.CargoReceipt receipt) {
        observations.cargo(p,receipt.kind(),receipt.id(),receipt.server(),receipt.occurredAt());
    }

    private void emitMeat(Player p, ExchangeInventory.MeatReceipt receipt) {
        // The observation kind carries the quantity in its name; for example, 3 pieces become
        // husbandry_meat_3.
        observations.husbandryAt(p,"husbandry_meat_"+receipt.quantity(),receipt.id(),receipt.quantity(),receipt.occurredAt());
    }

    private void emit(Player p, ExchangeInventory.StarterReceipt receipt) {
        // research maps to research_submitted and starter-obtain maps to starter_acquired; every
        // other kind becomes starter_repaired.
        observations.starter(p,receipt.kind().equals("research") ? "research_submitted" : receipt.kind().equals("starter-obtain") ? "starter_acquired" : "starter_repaired",receipt.id(),receipt.server(),receipt.occurredAt());
    }

    /**
     * Re-reports stored receipts of all four kinds, with meat only on arrakis; unlike execute,
     * starter receipts are passed without the starter-parts filter.
     */
    void recover(Player p) {
        try {
            for(var receipt: inventory.starterReceipts(p)) emit(p,receipt);
            if("arrakis".equals(server)) for(var receipt: inventory.meatReceipts(p)) emitMeat(p,receipt);
            for(var receipt: inventory.supplyReceipts(p)) emitSupply(p,receipt);
            for(var receipt: inventory.cargoReceipts(p)) emitCargo(p,receipt);
        } catch(Exception failure) {
            plugin.getLogger().warning("Starter and mission inventory receipts remain available for retry.");
        }
    }

    @EventHandler public void join(PlayerJoinEvent e) {
        // The delay is 100 ticks, which is 5 seconds at 20 ticks per second; isOnline is checked
        // again because the player may have left in the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if(e.getPlayer().isOnline()) recover(e.getPlayer()); }, 100L);
    }
}
