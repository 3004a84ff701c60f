// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

/**
 * A type, an amount and a meta. getItemMeta returns a copy; setItemMeta stores a copy fitted to the
 * type. An empty or absent meta counts as none. Stacks handed out by inventories are the stored
 * objects themselves, so changing them changes the slot.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type);
        this.amount = amount;
    }

    public Material getType() { return type; }

    /** Keeps the meta; fields the new type's kind of meta lacks (potion effects, trims...) are dropped. */
    public void setType(Material type) {
        this.type = Objects.requireNonNull(type);
        if (meta != null) meta = ItemMeta.convert(meta, type);
    }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of this item's meta, or a fresh one; null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : ItemMeta.of(type); }

    public boolean setItemMeta(ItemMeta value) {
        if (value == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        meta = ItemMeta.convert(value, type);
        return true;
    }

    /** The meta's stack size override, else the type's. */
    public int getMaxStackSize() { return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize(); }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(stored(), other.stored());
    }

    public ItemStack asOne() { return asQuantity(1); }

    public ItemStack asQuantity(int quantity) {
        ItemStack copy = clone();
        copy.amount = quantity;
        return copy;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, stored()); }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    private ItemMeta stored() { return meta == null || meta.isEmpty() ? null : meta; }

    // Stored form

    /** The same item always gives the same bytes; deserializeBytes reads them back. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize an empty item");
        // Writes UTF-8 JSON of id, count and components instead of Paper's compressed NBT, so
        // bytes from a real server cannot be read here, nor these there.
        JsonObject o = new JsonObject();
        o.addProperty("id", type.getKey().toString());
        o.addProperty("count", amount);
        if (hasItemMeta()) o.add("components", meta.write());
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        JsonObject o = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        Material type = Material.matchMaterial(o.get("id").getAsString());
        if (type == null) throw new IllegalArgumentException("Unknown item id " + o.get("id"));
        ItemStack item = new ItemStack(type, o.get("count").getAsInt());
        if (o.has("components")) {
            ItemMeta meta = ItemMeta.of(type);
            meta.read(o.getAsJsonObject("components"));
            item.setItemMeta(meta);
        }
        return item;
    }

    // Data components and names

    /** The item's value of a component, falling back on its type's default; null when it has none. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> component) {
        Object value;
        // Worked out from the type alone, without looking at the meta, and any other component
        // throws, where Paper gives the item's own value or null.
        if (component == DataComponentTypes.RARITY) value = rarity(type);
        else if (component == DataComponentTypes.MAX_DAMAGE) value = type.getMaxDurability() > 0 ? (int) type.getMaxDurability() : null;
        else if (component == DataComponentTypes.ATTRIBUTE_MODIFIERS) value = attributes(type);
        else throw new UnsupportedOperationException("Component not kept here: " + component);
        return (T) value;
    }

    /** The custom name, else the type's own name. */
    public Component effectiveName() {
        ItemMeta m = getItemMeta();
        if (m != null && m.hasDisplayName()) return m.displayName();
        // Builds plain English text from the enum name where Paper gives a translatable component:
        // DIAMOND_SWORD gives "Diamond Sword", and a POTION of STRONG_HEALING gives "Potion of
        // Healing".
        String name = words(type.name());
        if (m instanceof PotionMeta potion && potion.hasBasePotionType() && !potion.getBasePotionType().getPotionEffects().isEmpty())
            name += " of " + words(potion.getBasePotionType().name().replaceFirst("^(LONG|STRONG)_", ""));
        return Component.text(name);
    }

    /** The chat form: the effective name in brackets, coloured by rarity. */
    public Component displayName() {
        // Carries no hover event showing the item, which Paper's chat form has.
        return Component.text("[").append(effectiveName()).append(Component.text("]")).color(rarity(type).color());
    }

    private static String words(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("_"))
            out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    private static ItemRarity rarity(Material type) {
        String n = type.name();
        // Taken from the material name, not from an item's rarity component as in Paper:
        // MUSIC_DISC_CAT gives RARE and PLAYER_HEAD gives UNCOMMON.
        return switch (type) {
            case ENCHANTED_GOLDEN_APPLE, DRAGON_EGG, COMMAND_BLOCK, STRUCTURE_BLOCK, BARRIER, LIGHT, DEBUG_STICK, KNOWLEDGE_BOOK,
                    MACE, HEAVY_CORE, ELYTRA -> ItemRarity.EPIC;
            case BEACON, CONDUIT, END_CRYSTAL, GOLDEN_APPLE, HEART_OF_THE_SEA, TRIDENT -> ItemRarity.RARE;
            case EXPERIENCE_BOTTLE, DRAGON_BREATH, ENCHANTED_BOOK, NETHER_STAR, TOTEM_OF_UNDYING, OMINOUS_TRIAL_KEY,
                    DISC_FRAGMENT_5 -> ItemRarity.UNCOMMON;
            default -> n.startsWith("MUSIC_DISC_") ? ItemRarity.RARE
                    : n.endsWith("_SMITHING_TEMPLATE") || n.endsWith("_HEAD") || n.endsWith("_SKULL") ? ItemRarity.UNCOMMON
                    : ItemRarity.COMMON;
        };
    }

    /** Vanilla armour points and weapon damage/speed, applying in the item's own slot. */
    private static ItemAttributeModifiers attributes(Material type) {
        String n = type.name();
        int cut = n.indexOf('_');
        // Vanilla defaults rebuilt from the name: IRON_CHESTPLATE splits into tier IRON (index 2)
        // and kind CHESTPLATE (index 1), so points gives 6 armour.
        String tier = cut < 0 ? "" : n.substring(0, cut), kind = cut < 0 ? n : n.substring(cut + 1);
        List<ItemAttributeModifiers.Entry> entries = new ArrayList<>();
        EquipmentSlotGroup group = EquipmentSlotGroup.of(type.getEquipmentSlot());
        int piece = List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS").indexOf(kind);
        int tierIndex = List.of("LEATHER", "CHAINMAIL", "IRON", "GOLDEN", "DIAMOND", "NETHERITE", "TURTLE").indexOf(tier);
        if (piece >= 0 && tierIndex >= 0) {
            int[][] points = {{1, 3, 2, 1}, {2, 5, 4, 1}, {2, 6, 5, 2}, {2, 5, 3, 1}, {3, 8, 6, 3}, {3, 8, 6, 3}, {2, 0, 0, 0}};
            String id = "armor." + kind.toLowerCase(Locale.ROOT);
            entries.add(modifier(Attribute.ARMOR, id, points[tierIndex][piece], group));
            double toughness = tier.equals("DIAMOND") ? 2 : tier.equals("NETHERITE") ? 3 : 0;
            if (toughness > 0) entries.add(modifier(Attribute.ARMOR_TOUGHNESS, id, toughness, group));
            if (tier.equals("NETHERITE")) entries.add(modifier(Attribute.KNOCKBACK_RESISTANCE, id, 0.1, group));
            return new ItemAttributeModifiers(entries);
        }
        int tool = List.of("WOODEN", "STONE", "IRON", "GOLDEN", "DIAMOND", "NETHERITE").indexOf(tier);
        double[] damage = null, speed = null;
        if (tool >= 0)
            switch (kind) {
                case "SWORD" -> { damage = new double[] {3, 4, 5, 3, 6, 7}; speed = new double[] {-2.4, -2.4, -2.4, -2.4, -2.4, -2.4}; }
                case "SHOVEL" -> { damage = new double[] {1.5, 2.5, 3.5, 1.5, 4.5, 5.5}; speed = new double[] {-3, -3, -3, -3, -3, -3}; }
                case "PICKAXE" -> { damage = new double[] {1, 2, 3, 1, 4, 5}; speed = new double[] {-2.8, -2.8, -2.8, -2.8, -2.8, -2.8}; }
                case "AXE" -> { damage = new double[] {6, 8, 8, 6, 8, 9}; speed = new double[] {-3.2, -3.2, -3.1, -3, -3, -3}; }
                case "HOE" -> { damage = new double[] {0, 0, 0, 0, 0, 0}; speed = new double[] {-3, -2, -1, -3, 0, 0}; }
                default -> {}
            }
        if (type == Material.TRIDENT) { damage = new double[] {8}; speed = new double[] {-2.9}; tool = 0; }
        if (type == Material.MACE) { damage = new double[] {5}; speed = new double[] {-3.4}; tool = 0; }
        if (damage != null) {
            entries.add(modifier(Attribute.ATTACK_DAMAGE, "base_attack_damage", damage[tool], EquipmentSlotGroup.MAINHAND));
            entries.add(modifier(Attribute.ATTACK_SPEED, "base_attack_speed", speed[tool], EquipmentSlotGroup.MAINHAND));
        }
        return new ItemAttributeModifiers(entries);
    }

    private static ItemAttributeModifiers.Entry modifier(Attribute attribute, String id, double amount, EquipmentSlotGroup group) {
        return new ItemAttributeModifiers.Entry(attribute,
                new AttributeModifier(NamespacedKey.minecraft(id), amount, AttributeModifier.Operation.ADD_NUMBER, group));
    }
}
