/*
 * Captures the one item a player holds next to the quartermaster as a JSON snapshot, then later
 * rebuilds that item from a permission holding the snapshot and a refit plan. The rebuilt item is
 * a clone of the original with a new material, mark, enchantments and identity tags, and it is
 * passed to ExchangeInventory.refit. The two calls are linked by the snapshot's slot and
 * fingerprint: execute refuses to run if the held stack no longer serialises to the same bytes.
 * Both calls use the same persistent-data keys and the same template id format, and receipt
 * derives a fixed UUID from an instance and revision.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** One-piece ordinary equipment refits. */
final class EquipmentRefits {
    /**
     * Persistent-data keys that execute writes; snapshot reads INSTANCE and REVISION back, so an
     * item's identity carries from one refit to the next.
     */
    static final NamespacedKey INSTANCE = new NamespacedKey("welvelio", "refit_instance");
    static final NamespacedKey REVISION = new NamespacedKey("welvelio", "refit_revision");
    static final NamespacedKey ORG = new NamespacedKey("welvelio", "refit_organisation");
    static final NamespacedKey STORY = new NamespacedKey("welvelio", "refit_story");
    static final NamespacedKey TITLE = new NamespacedKey("welvelio", "refit_title");
    private final ExchangeInventory inventory;
    private final ItemMetadataOverlay metadata;
    private final StarterKitFlow quartermaster;
    private final ItemMetadataPolicy policy;
    private final String server;

    EquipmentRefits(ExchangeInventory inventory, ItemMetadataOverlay metadata,
            StarterKitFlow quartermaster, ItemMetadataPolicy policy, String server) {
        this.inventory = inventory;
        this.metadata = metadata;
        this.quartermaster = quartermaster;
        this.policy = policy;
        this.server = server;
    }

    /**
     * Hashes the Base64 form of the item's full serialised bytes, so a change to the stack's
     * serialised form gives a different fingerprint; execute compares this value with the one
     * taken at snapshot time.
     */
    static String fingerprint(ItemStack item) {
        return ExchangeInventory.hash(
                Base64.getEncoder().encodeToString(item.serializeAsBytes()));
    }

    /**
     * Armour ids include the quality, shovels use the spice_shovel name, and every other kind
     * ignores quality. For example, ("boots", 3, "rare") gives dr_s1_rare_mk3_boots, ("shovel", 3,
     * any) gives dr_s1_spice_shovel_mk3 and ("sword", 3, any) gives dr_s1_sword_mk3.
     */
    static String template(String kind, int mark, String quality) {
        return Set.of("helmet", "chestplate", "leggings", "boots").contains(kind)
                ? "dr_s1_" + quality + "_mk" + mark + "_" + kind
                : kind.equals("shovel") ? "dr_s1_spice_shovel_mk" + mark
                : "dr_s1_" + kind + "_mk" + mark;
    }

    JsonObject snapshot(Player player) {
        // The NPC id returned here is discarded; execute calls nearby again and compares that id
        // with the permission.
        quartermaster.nearby(player);
        int slot = player.getInventory().getHeldItemSlot();
        ItemStack item = player.getInventory().getItem(slot);
        // Only a stack of exactly one qualifies, which is why the snapshot always records amount
        // 1.
        if (item == null || item.isEmpty() || item.getAmount() != 1) {
            throw new IllegalArgumentException("Hold one original tool, weapon or stillsuit piece.");
        }
        ExchangeInventory.tradeable(item);
        // The stamped stack is written back to the slot, so the fingerprint taken below matches
        // what execute will read from that slot later.
        metadata.stamp(item);
        player.getInventory().setItem(slot, item);
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String material = item.getType().name().toLowerCase(Locale.ROOT);
        String kind = null;
        // Kind comes from the material suffix: for example, netherite_boots gives "boots" and
        // iron_pickaxe gives "pickaxe".
        for (String candidate : List.of("pickaxe", "shovel", "axe", "hoe", "sword",
                "helmet", "chestplate", "leggings", "boots")) {
            if (material.endsWith("_" + candidate)) {
                kind = candidate;
                break;
            }
        }
        // These materials have no suffix and are matched by their whole name; mace is renamed to
        // the "hammer" ladder.
        if (Set.of("bow", "crossbow", "trident", "mace").contains(material)) {
            kind = material.equals("mace") ? "hammer" : material;
        }
        if (kind == null) {
            throw new IllegalArgumentException("This item has no ordinary refit ladder.");
        }
        String quality = data.get(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING);
        String mark = data.get(ItemMetadataOverlay.MARK, PersistentDataType.STRING);
        String engine = data.get(new NamespacedKey("executableitems", "ei-id"), PersistentDataType.STRING);
        // The mark must be the text 0 to 14. If an executableitems id is present, it must equal
        // the template for this kind, mark and quality. For example, a mark "3" iron_sword must
        // carry dr_s1_sword_mk3, while an item with no such id passes.
        if (mark == null || !mark.matches("(?:[0-9]|1[0-4])")
                || engine != null && !engine.equals(template(kind, Integer.parseInt(mark), quality))) {
            throw new IllegalArgumentException("This special item needs its own upgrade quest.");
        }
        String instance = data.get(INSTANCE, PersistentDataType.STRING);
        // Items never refitted have no revision tag and count as revision 1.
        int revision = data.getOrDefault(REVISION, PersistentDataType.INTEGER, 1);
        // An item with a revision but no instance is rejected, and so is an instance that is not
        // 36 hex or hyphen characters plus a colon and 1 to 4 digits.
        if (instance == null && data.has(REVISION) || instance != null
                && !instance.matches("[a-fA-F0-9-]{36}:[0-9]{1,4}") || revision < 1) {
            throw new IllegalArgumentException("Original item identity requires review.");
        }
        // execute reads slot, fingerprint, equipmentMark and revision back from this object under
        // the permission's "snapshot" key.
        JsonObject result = new JsonObject();
        result.addProperty("fingerprint", fingerprint(item));
        result.addProperty("slot", slot);
        result.addProperty("instanceId", instance);
        result.addProperty("revision", revision);
        result.addProperty("amount", 1);
        result.addProperty("kind", kind);
        result.addProperty("equipmentMark", Integer.parseInt(mark));
        result.addProperty("quality", quality);
        result.addProperty("material", material);
        JsonObject enchantments = new JsonObject();
        // Enchantments are keyed by their bare key without namespace, for example "sharpness";
        // execute resolves them back in the minecraft namespace.
        meta.getEnchants().forEach((e, level) -> enchantments.addProperty(e.getKey().getKey(), level));
        result.add("enchantments", enchantments);
        return result;
    }

    boolean execute(Player player, JsonObject permission) throws Exception {
        UUID npc = quartermaster.nearby(player);
        // The permission must name this server and the same quartermaster NPC that is nearby now.
        if (!server.equals(permission.get("server").getAsString())
                || !npc.toString().equals(permission.get("npcUuid").getAsString())) {
            throw new IllegalArgumentException("Return to the same quartermaster.");
        }
        JsonObject input = permission.getAsJsonObject("snapshot");
        JsonObject plan = permission.getAsJsonObject("plan");
        JsonObject output = plan.getAsJsonObject("output");
        // The plan must step exactly one mark and one revision past the snapshot. For example,
        // snapshot mark 3 revision 1 requires output mark 4 revision 2 with amount 1.
        if (!"organisation-refit-v1".equals(plan.get("policy").getAsString())
                || output.get("amount").getAsInt() != 1
                || output.get("equipmentMark").getAsInt()
                        != input.get("equipmentMark").getAsInt() + 1
                || output.get("revision").getAsInt() != input.get("revision").getAsInt() + 1) {
            throw new IllegalArgumentException("Invalid refit instruction.");
        }
        int slot = input.get("slot").getAsInt();
        // Only hotbar slots 0 to 8 are accepted.
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid equipment slot.");
        ItemStack before = player.getInventory().getItem(slot);
        // Any change to the stack in that slot since the snapshot changes its fingerprint and
        // aborts the refit.
        if (before == null || !fingerprint(before).equals(input.get("fingerprint").getAsString())) {
            throw new IllegalArgumentException("Your original equipment changed. Reopen the workshop.");
        }
        String quality = output.get("quality").getAsString();
        String kind = output.get("kind").getAsString();
        String id = template(kind, output.get("equipmentMark").getAsInt(), quality);
        String materialName = output.get("material").getAsString().toUpperCase(Locale.ROOT);
        ItemMetadataPolicy.Grade grade = policy.template(id, materialName);
        // The policy's grade for the target id must exist, be one of the four qualities and agree
        // with the output. The mark is compared as text against the output's equipmentMark.
        if (grade == null || !Set.of("common", "uncommon", "rare", "very_rare").contains(grade.quality())
                || !grade.quality().equals(quality)
                || !grade.mark().equals(output.get("equipmentMark").getAsString())) {
            throw new IllegalArgumentException("The target upgrade profile changed.");
        }
        Material material = Material.matchMaterial(materialName);
        if (material == null) throw new IllegalArgumentException("This server does not support the next material.");
        ItemStack after = before.clone();
        // The maximum damage and current damage are read from the original before setType, because
        // the clone's values change once its material changes.
        Integer sourceMax = before.getData(DataComponentTypes.MAX_DAMAGE);
        int oldMax = sourceMax == null ? 0 : sourceMax;
        int oldDamage = before.getItemMeta() instanceof Damageable d ? d.getDamage() : 0;
        after.setType(material);
        ItemMeta meta = after.getItemMeta();
        Integer targetMax = after.getData(DataComponentTypes.MAX_DAMAGE);
        int newMax = targetMax == null ? 0 : targetMax;
        if (meta instanceof Damageable damage && oldMax > 0 && newMax > 0) {
            // Wear is scaled to the new maximum, rounded up and capped one below it. For example,
            // damage 100 of 250 moving to a maximum of 1561 gives ceil(624.4) = 625. Wear is left
            // unscaled when either maximum is missing.
            damage.setDamage(Math.min(newMax - 1, (int) Math.ceil(oldDamage * (double) newMax / oldMax)));
        }
        // The enchantment keys are copied into a new set before removal so the map is not changed
        // while it is iterated; the output list then replaces all enchantments, allowing levels 1
        // to 255.
        for (Enchantment enchantment : new HashSet<>(meta.getEnchants().keySet())) meta.removeEnchant(enchantment);
        for (Map.Entry<String, JsonElement> e : output.getAsJsonObject("enchantments").entrySet()) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(e.getKey()));
            int level = e.getValue().getAsInt();
            if (enchantment == null || level < 1 || level > 255) {
                throw new IllegalArgumentException("Unsupported refit enchantment.");
            }
            meta.addEnchant(enchantment, level, true);
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String instance = output.get("instanceId").getAsString();
        if (!instance.matches("[a-fA-F0-9-]{36}:[0-9]{1,4}")) {
            throw new IllegalArgumentException("Invalid original identity.");
        }
        String current = data.get(INSTANCE, PersistentDataType.STRING);
        // An item that already has an instance must keep the same one; an item without one takes
        // the planned id.
        if (current != null && !current.equals(instance)) {
            throw new IllegalArgumentException("Original equipment identity changed.");
        }
        // Story, origin season and title are written only if absent, so the first refit records
        // them and later refits keep them. The title is the display name's plain text without
        // private-use characters, or else the label for the kind.
        if (!data.has(STORY, PersistentDataType.STRING)) {
            data.set(STORY, PersistentDataType.STRING, RefitItemArtwork.story(before).toString());
        }
        NamespacedKey origin = new NamespacedKey("welvelio", "origin_season");
        if (!data.has(origin, PersistentDataType.STRING)) data.set(origin, PersistentDataType.STRING, "S1");
        if (!data.has(TITLE, PersistentDataType.STRING)) {
            String title = meta.hasDisplayName() ? PlainTextComponentSerializer.plainText()
                    .serialize(meta.displayName()).replaceAll("\\p{Co}", "").strip()
                    : EquipmentLoreStyle.label(kind);
            data.set(TITLE, PersistentDataType.STRING, title);
        }
        // Identity, revision, organisation gear and executableitems id are overwritten on every
        // refit.
        data.set(INSTANCE, PersistentDataType.STRING, instance);
        data.set(REVISION, PersistentDataType.INTEGER, output.get("revision").getAsInt());
        data.set(ORG, PersistentDataType.STRING, output.getAsJsonObject("organisationGear").toString());
        data.set(new NamespacedKey("executableitems", "ei-id"), PersistentDataType.STRING, id);
        data.remove(new NamespacedKey("welvelio", "metadata_lore_header"));
        // Netherite armour gets a per-quality, mark and kind model, for example
        // welvelio:equipment/rare_mk5_helmet. Every other item has its item model cleared to null.
        meta.setItemModel(materialName.startsWith("NETHERITE_")
                && Set.of("helmet", "chestplate", "leggings", "boots").contains(kind)
                ? new NamespacedKey("welvelio", "equipment/"
                + quality + "_mk" + grade.mark() + "_" + kind) : null);
        // The meta is applied before stamp, style and decorate, which all work on the stack
        // itself.
        after.setItemMeta(meta);
        metadata.stamp(after);
        RefitItemArtwork.style(after, true);
        ItemOrigin.decorate(after);
        return inventory.refit(player, permission, after);
    }

    /**
     * A name-based UUID, so the same instance and revision always give the same receipt id.
     */
    static UUID receipt(String instance, int revision) {
        return UUID.nameUUIDFromBytes(("organisation-refit:" + instance + ":" + revision)
                .getBytes(StandardCharsets.UTF_8));
    }
}
