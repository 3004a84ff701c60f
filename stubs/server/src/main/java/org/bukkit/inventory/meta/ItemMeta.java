// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The data of an item beyond type and amount. ItemStack.getItemMeta hands out copies, and only
 * ItemStack.setItemMeta writes one back. Two metas are equal when their classes and every field
 * match; a meta equal to a fresh one is empty.
 */
public class ItemMeta implements Damageable, Cloneable {
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();
    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private NamespacedKey itemModel, tooltipStyle;
    private FoodComponent food;
    private UseCooldownComponent useCooldown;
    private Integer maxStackSize;
    private boolean glider;
    private int damage;
    private PersistentDataContainer data = new PersistentDataContainer();

    protected ItemMeta() {}

    /** A fresh meta of the kind the material uses, or null for air (stand-in helper for ItemStack). */
    public static ItemMeta of(Material type) {
        // Only four meta classes exist here, chosen by name. Items that Paper gives other metas,
        // such as books, skulls or leather armour, get a plain ItemMeta or ArmorMeta, so
        // instanceof checks for those kinds fail.
        if (type == null || type.isAir()) return null;
        String n = type.name();
        if (n.endsWith("POTION") || type == Material.TIPPED_ARROW) return new PotionMeta();
        if (n.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) return new ArmorMeta();
        if (type == Material.FIREWORK_ROCKET) return new FireworkMeta();
        return new ItemMeta();
    }

    /** A copy fitted to the material: same kind kept as is, another kind keeps only the common fields. */
    public static ItemMeta convert(ItemMeta meta, Material type) {
        ItemMeta fresh = of(type);
        if (fresh == null || fresh.getClass() == meta.getClass()) return fresh == null ? null : meta.clone();
        fresh.displayName = meta.displayName;
        fresh.lore = meta.lore;
        fresh.read(meta.base());
        return fresh;
    }

    // Name and lore

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public void setDisplayName(String name) { displayName = name == null ? null : SECTION.deserialize(name); }

    public boolean hasLore() { return lore != null; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }
    public void setLore(List<String> lines) { lore(lines == null ? null : lines.stream().map(SECTION::deserialize).toList()); }

    // Enchantments and flags

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    /** Without ignoreLevelRestriction the level must lie within the enchantment's range. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean removeEnchant(Enchantment enchantment) { return enchants.remove(enchantment) != null; }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    // Item components

    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public boolean hasTooltipStyle() { return tooltipStyle != null; }
    public NamespacedKey getTooltipStyle() { return tooltipStyle; }
    public void setTooltipStyle(NamespacedKey style) { tooltipStyle = style; }

    public boolean hasFood() { return food != null; }
    /** A copy of the food override, or a blank one to fill in and pass to setFood. */
    public FoodComponent getFood() { return food == null ? new FoodComponent(0, 0f, false) : copy(food); }
    public void setFood(FoodComponent value) { food = value == null ? null : copy(value); }

    public boolean hasUseCooldown() { return useCooldown != null; }
    public UseCooldownComponent getUseCooldown() { return useCooldown == null ? new UseCooldownComponent(0f, null) : copy(useCooldown); }
    public void setUseCooldown(UseCooldownComponent value) { useCooldown = value == null ? null : copy(value); }

    public boolean hasMaxStackSize() { return maxStackSize != null; }
    public int getMaxStackSize() { return maxStackSize == null ? 0 : maxStackSize; }
    public void setMaxStackSize(Integer size) {
        if (size != null && (size < 1 || size > 99)) throw new IllegalArgumentException("Max stack size must be 1-99");
        maxStackSize = size;
    }

    public boolean isGlider() { return glider; }
    public void setGlider(boolean value) { glider = value; }

    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = Math.max(0, value); }
    @Override public boolean hasDamage() { return damage > 0; }

    /** The meta's own container: changes show in this meta and are stored by setItemMeta. */
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    // Copies, equality and the stored form

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.food = food == null ? null : copy(food);
            copy.useCooldown = useCooldown == null ? null : copy(useCooldown);
            copy.data = new PersistentDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** True when nothing is set, so an item with this meta counts as having none. */
    public boolean isEmpty() { return displayName == null && lore == null && fields().size() == 0; }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.fields().equals(fields());
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, fields()); }

    @Override public String toString() { return getClass().getSimpleName() + fields() + (displayName == null ? "" : " name " + displayName); }

    /** The set fields as JSON, in a fixed order (stand-in helper for ItemStack.serializeAsBytes). */
    public JsonObject write() {
        // Uses component-style JSON keys instead of Paper's NBT, and read accepts only this shape.
        // Name and lore go through component(), which throws on anything it cannot hold.
        JsonObject o = new JsonObject();
        if (displayName != null) o.add("custom_name", component(displayName));
        if (lore != null) {
            JsonArray lines = new JsonArray();
            lore.forEach(line -> lines.add(component(line)));
            o.add("lore", lines);
        }
        fields().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    /** Every set field but the name and lore, which are compared as components; subclasses add theirs. */
    protected JsonObject fields() { return base(); }

    private JsonObject base() {
        JsonObject o = new JsonObject();
        if (!enchants.isEmpty()) {
            JsonObject levels = new JsonObject();
            enchants.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getKey().toString()))
                    .forEach(e -> levels.addProperty(e.getKey().getKey().toString(), e.getValue()));
            o.add("enchantments", levels);
        }
        if (!flags.isEmpty()) {
            JsonArray names = new JsonArray();
            flags.forEach(f -> names.add(f.name()));
            o.add("flags", names);
        }
        if (itemModel != null) o.addProperty("item_model", itemModel.toString());
        if (tooltipStyle != null) o.addProperty("tooltip_style", tooltipStyle.toString());
        if (food != null) {
            JsonObject f = new JsonObject();
            f.addProperty("nutrition", food.getNutrition());
            f.addProperty("saturation", food.getSaturation());
            f.addProperty("can_always_eat", food.canAlwaysEat());
            o.add("food", f);
        }
        if (useCooldown != null) {
            JsonObject c = new JsonObject();
            c.addProperty("seconds", useCooldown.getCooldownSeconds());
            if (useCooldown.getCooldownGroup() != null) c.addProperty("cooldown_group", useCooldown.getCooldownGroup().toString());
            o.add("use_cooldown", c);
        }
        if (maxStackSize != null) o.addProperty("max_stack_size", maxStackSize);
        if (glider) o.addProperty("glider", true);
        if (damage != 0) o.addProperty("damage", damage);
        if (!data.isEmpty()) {
            JsonObject values = new JsonObject();
            data.raw().forEach((key, value) -> {
                JsonObject tag = new JsonObject();
                String type = PersistentDataContainer.PRIMITIVES.stream().filter(p -> p.type().isInstance(value)).findFirst().orElseThrow().name();
                if (value instanceof Number number) tag.addProperty(type, number);
                else tag.addProperty(type, (String) value);
                values.add(key.toString(), tag);
            });
            o.add("custom_data", values);
        }
        return o;
    }

    /** Sets the fields found in a stored form written by write(); subclasses read their own too. */
    public void read(JsonObject o) {
        if (o.has("custom_name")) displayName = component(o.get("custom_name"));
        if (o.has("lore")) {
            List<Component> lines = new ArrayList<>();
            o.getAsJsonArray("lore").forEach(line -> lines.add(component(line)));
            lore(lines);
        }
        if (o.has("enchantments"))
            o.getAsJsonObject("enchantments").entrySet().forEach(e ->
                    enchants.put(Objects.requireNonNull(Registry.ENCHANTMENT.get(NamespacedKey.fromString(e.getKey())), e.getKey()),
                            e.getValue().getAsInt()));
        if (o.has("flags")) o.getAsJsonArray("flags").forEach(f -> flags.add(ItemFlag.valueOf(f.getAsString())));
        if (o.has("item_model")) itemModel = NamespacedKey.fromString(o.get("item_model").getAsString());
        if (o.has("tooltip_style")) tooltipStyle = NamespacedKey.fromString(o.get("tooltip_style").getAsString());
        if (o.has("food")) {
            JsonObject f = o.getAsJsonObject("food");
            food = new FoodComponent(f.get("nutrition").getAsInt(), f.get("saturation").getAsFloat(), f.get("can_always_eat").getAsBoolean());
        }
        if (o.has("use_cooldown")) {
            JsonObject c = o.getAsJsonObject("use_cooldown");
            useCooldown = new UseCooldownComponent(c.get("seconds").getAsFloat(),
                    c.has("cooldown_group") ? NamespacedKey.fromString(c.get("cooldown_group").getAsString()) : null);
        }
        if (o.has("max_stack_size")) setMaxStackSize(o.get("max_stack_size").getAsInt());
        if (o.has("glider")) glider = o.get("glider").getAsBoolean();
        if (o.has("damage")) damage = o.get("damage").getAsInt();
        if (o.has("custom_data"))
            o.getAsJsonObject("custom_data").entrySet().forEach(e -> {
                NamespacedKey key = NamespacedKey.fromString(e.getKey());
                Map.Entry<String, JsonElement> tag = e.getValue().getAsJsonObject().entrySet().iterator().next();
                JsonElement v = tag.getValue();
                switch (tag.getKey()) {
                    case "byte" -> data.set(key, PersistentDataType.BYTE, v.getAsByte());
                    case "short" -> data.set(key, PersistentDataType.SHORT, v.getAsShort());
                    case "int" -> data.set(key, PersistentDataType.INTEGER, v.getAsInt());
                    case "long" -> data.set(key, PersistentDataType.LONG, v.getAsLong());
                    case "float" -> data.set(key, PersistentDataType.FLOAT, v.getAsFloat());
                    case "double" -> data.set(key, PersistentDataType.DOUBLE, v.getAsDouble());
                    default -> data.set(key, PersistentDataType.STRING, v.getAsString());
                }
            });
    }

    private static FoodComponent copy(FoodComponent f) { return new FoodComponent(f.getNutrition(), f.getSaturation(), f.canAlwaysEat()); }

    private static UseCooldownComponent copy(UseCooldownComponent c) { return new UseCooldownComponent(c.getCooldownSeconds(), c.getCooldownGroup()); }

    /** Text components with colour, decorations, font and children; anything else cannot be stored. */
    static JsonObject component(Component c) {
        // Paper stores any component on an item. Here a translatable or other non-text name or
        // lore line, or one with a click, hover or insertion, makes write throw, so
        // serializeAsBytes fails even though setting it worked.
        if (!(c instanceof TextComponent text))
            throw new IllegalArgumentException("Only text components can be stored on items here: " + c);
        Style s = c.style();
        if (s.clickEvent() != null || s.hoverEvent() != null || s.insertion() != null)
            throw new IllegalArgumentException("Click, hover and insertion styles cannot be stored on items here");
        JsonObject o = new JsonObject();
        o.addProperty("text", text.content());
        if (s.color() != null)
            o.addProperty("color", s.color() instanceof NamedTextColor named ? NamedTextColor.NAMES.key(named) : s.color().asHexString());
        for (TextDecoration d : TextDecoration.values())
            if (s.decoration(d) != TextDecoration.State.NOT_SET) o.addProperty(TextDecoration.NAMES.key(d), s.decoration(d) == TextDecoration.State.TRUE);
        if (s.font() != null) o.addProperty("font", s.font().asString());
        if (!c.children().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.children().forEach(child -> extra.add(component(child)));
            o.add("extra", extra);
        }
        return o;
    }

    static Component component(JsonElement element) {
        JsonObject o = element.getAsJsonObject();
        Style.Builder style = Style.style();
        if (o.has("color")) {
            String color = o.get("color").getAsString();
            style.color(color.startsWith("#") ? TextColor.fromHexString(color) : NamedTextColor.NAMES.value(color));
        }
        for (TextDecoration d : TextDecoration.values())
            if (o.has(TextDecoration.NAMES.key(d))) style.decoration(d, o.get(TextDecoration.NAMES.key(d)).getAsBoolean());
        if (o.has("font")) style.font(Key.key(o.get("font").getAsString()));
        List<Component> children = new ArrayList<>();
        if (o.has("extra")) o.getAsJsonArray("extra").forEach(child -> children.add(component(child)));
        return Component.text(o.get("text").getAsString(), style.build()).children(children);
    }
}
