/*
 * Keeps in-world war objective markers in step with campaign data. sync works out which provinces
 * on this server appear in each campaign's report. It then tears down markers whose province
 * dropped out, changed campaign or lost its hitbox, and spawns a bedrock floor, chest, label and
 * clickable hitbox at each remaining home block whose chunk is loaded. The markers and hitboxes
 * maps are shared state, keyed by province and by hitbox entity id, and interact uses them to turn
 * a right-click into a worker lookup and a reflective menu call. Chunk loads schedule
 * worker.refreshObjectives, and close removes every marker and unregisters the listener.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

final class WarObjectives implements Listener, AutoCloseable {
    private final JavaPlugin plugin;
    private final WarCampaignWorker worker;
    private final String server;
    private final NamespacedKey markerKey;
    /**
     * Per-province marker: the owning campaign, the ids of all four spawned entities in spawn
     * order, and the Interaction id that receives clicks.
     */
    private record Marker(UUID campaign, UUID province, List<UUID> entities, UUID hitbox) {}
    private final Map<UUID, Marker> markers = new HashMap<>();
    /**
     * Reverse index from hitbox entity id to province, kept in step with markers by sync and
     * remove so interact resolves a click in one lookup.
     */
    private final Map<UUID, UUID> hitboxes = new HashMap<>();
    /**
     * Registering here makes the listener live as soon as the object exists; markerKey tags every
     * spawned entity so remove deletes only entities this class tagged.
     */
    WarObjectives(JavaPlugin plugin, WarCampaignWorker worker, String server) { this.plugin = plugin; this.worker = worker; this.server = server; markerKey = new NamespacedKey(plugin, "war_objective"); Bukkit.getPluginManager().registerEvents(this, plugin); }

    /**
     * Malformed campaign JSON in the first loop throws before any marker is removed or spawned,
     * because all parsing of ids and provinces finishes before the removal pass.
     */
    void sync(Collection<JsonObject> campaigns) {
        var desired = new HashMap<UUID, JsonObject>();
        var campaignByProvince = new HashMap<UUID, UUID>();
        for (var campaign : campaigns) {
            var id = UUID.fromString(campaign.get("id").getAsString());
            var visible = new HashSet<String>();
            // Only provinces listed in the campaign report count as visible; a province in the
            // campaign list but absent from the report gets no marker.
            for (var x : campaign.getAsJsonObject("report").getAsJsonArray("provinces")) visible.add(x.getAsJsonObject().get("id").getAsString());
            for (var x : campaign.getAsJsonArray("provinces")) {
                var p = x.getAsJsonObject();
                if (!server.equals(p.get("server").getAsString()) || !visible.contains(p.get("id").getAsString())) continue;
                var province = UUID.fromString(p.get("id").getAsString());
                // A province claimed by two campaigns aborts the whole sync before any marker is
                // touched, since this check runs ahead of both later loops.
                if (desired.putIfAbsent(province, p) != null) throw new IllegalStateException("A Home Block has two active wars");
                campaignByProvince.put(province, id);
            }
        }
        // Entries are copied first because remove mutates markers. A marker is torn down when its
        // province is no longer desired, now belongs to another campaign, or its hitbox entity no
        // longer resolves, so the spawn loop below can rebuild it.
        for (var entry : List.copyOf(markers.entrySet())) { var marker = entry.getValue(); if (!desired.containsKey(entry.getKey()) || !marker.campaign().equals(campaignByProvince.get(entry.getKey())) || Bukkit.getEntity(marker.hitbox()) == null) remove(entry.getKey()); }
        for (var entry : desired.entrySet()) {
            // Markers that survive the removal pass are left as they are, so a changed province
            // name does not update an existing label.
            if (markers.containsKey(entry.getKey())) continue;
            var p = entry.getValue(); var home = p.getAsJsonObject("homeBlock"); var pos = home.getAsJsonObject("position");
            var world = Bukkit.getWorld(UUID.fromString(home.get("worldUuid").getAsString())); var x = pos.get("x").getAsInt(); var z = pos.get("z").getAsInt();
            // floorDiv maps block to chunk coordinates correctly for negatives, e.g. x = -1 gives
            // chunk -1 where integer division gives 0. Provinces skipped here stay absent from
            // markers, so a later sync tries them again.
            if (world == null || !world.isChunkLoaded(Math.floorDiv(x,16), Math.floorDiv(z,16))) continue;
            // Centres on the block, e.g. x = 10, z = -3 gives 10.5 and -2.5.
            var center = new Location(world, x + 0.5, pos.get("y").getAsInt(), z + 0.5);
            var ids = new ArrayList<UUID>();
            try {
                // The bedrock display's origin is its corner, hence the -0.5 offsets that fill the
                // block below the centre; the chest sits 0.4 up, the label 1.25 up, and the 1x1
                // Interaction on the centre catches clicks.
                var floor = world.spawn(center.clone().add(-0.5, -1.0, -0.5), BlockDisplay.class, e -> e.setBlock(Material.BEDROCK.createBlockData())); own(floor, ids);
                var chest = world.spawn(center.clone().add(0, 0.4, 0), ItemDisplay.class, e -> { e.setItemStack(new ItemStack(Material.CHEST)); e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED); }); own(chest, ids);
                var label = world.spawn(center.clone().add(0, 1.25, 0), TextDisplay.class, e -> { e.text(Component.text("Home Block deed · " + p.get("name").getAsString(), NamedTextColor.GOLD)); e.setBillboard(Display.Billboard.CENTER); e.setShadowed(true); e.setSeeThrough(false); }); own(label, ids);
                var hitbox = world.spawn(center, Interaction.class, e -> { e.setInteractionWidth(1f); e.setInteractionHeight(1f); e.setResponsive(true); }); own(hitbox, ids);
                // The maps are updated only after all four spawns succeed, so a failure leaves no
                // half-registered marker.
                var marker = new Marker(campaignByProvince.get(entry.getKey()), entry.getKey(), List.copyOf(ids), hitbox.getUniqueId());
                markers.put(entry.getKey(), marker); hitboxes.put(hitbox.getUniqueId(), entry.getKey());
            } catch (RuntimeException failure) {
                // Rolls back entities already spawned for this province before rethrowing; markers
                // created earlier in the same sync stay registered.
                for (var id : ids) { var created = Bukkit.getEntity(id); if (created != null) created.remove(); }
                throw failure;
            }
        }
    }
    /**
     * Non-persistent, so markers are not saved with the chunk; the byte tag is what remove checks
     * before deleting.
     */
    private void own(Entity entity, List<UUID> ids) {
        entity.setPersistent(false); entity.setInvulnerable(true); entity.setGravity(false); entity.setSilent(true);
        entity.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1); ids.add(entity.getUniqueId());
    }
    /**
     * A no-op for an unknown province; entities are removed only if they still resolve and carry
     * the marker tag.
     */
    private void remove(UUID province) {
        var marker = markers.remove(province); if (marker == null) return; hitboxes.remove(marker.hitbox());
        for (var id : marker.entities()) { var entity = Bukkit.getEntity(id); if (entity != null && entity.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE)) entity.remove(); }
    }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interact(PlayerInteractEntityEvent event) {
        var province = hitboxes.get(event.getRightClicked().getUniqueId()); if (province == null) return;
        // Cancelled before the hand check, so off-hand clicks on the hitbox are blocked too, but
        // only the main-hand event goes on to open the menu.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        var marker = markers.get(province); if (marker == null) return;
        var player = event.getPlayer(); var objective = worker.objective(player, marker.campaign(), province); if (objective == null) return;
        // The menu plugin is looked up on each click and called by reflection; its warObjective
        // method gets the objective and a callback that asks the worker to capture this province.
        var gui = Bukkit.getPluginManager().getPlugin("WelvelioGUI");
        if (gui == null || !gui.isEnabled()) { player.sendMessage("Open your Imperial Codex after the menu service returns."); return; }
        try {
            // A missing or differently typed warObjective method, or an exception thrown inside it
            // (wrapped as InvocationTargetException), both end in the unavailable message.
            gui.getClass().getMethod("warObjective", Player.class, JsonObject.class, Runnable.class)
                .invoke(gui, player, objective, (Runnable) () -> worker.capture(player, marker.campaign(), province));
        } catch (ReflectiveOperationException failure) { player.sendMessage("The Home Block deed menu is temporarily unavailable."); }
    }
    /**
     * The refresh is handed to the scheduler to run on a later tick rather than inside the chunk
     * event.
     */
    @EventHandler public void loaded(ChunkLoadEvent event) { Bukkit.getScheduler().runTask(plugin, worker::refreshObjectives); }
    /**
     * Keys are copied because remove mutates markers.
     */
    @Override public void close() { for (var province : List.copyOf(markers.keySet())) remove(province); HandlerList.unregisterAll(this); }
}
