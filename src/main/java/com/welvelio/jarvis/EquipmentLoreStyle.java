/*
 * Rewrites the name, lore and tooltip style of Stillsuit armour items in a player's inventory. It
 * uses panel rows when that player has loaded the GUI resource pack, and plain legacy-coded text
 * otherwise. Player events only queue a refresh for the next tick; the refresh walks the inventory
 * and styles each item whose ei-id matches the equipment pattern and whose material agrees with
 * its slot. The shared state is the set of players with the pack loaded, which resource-pack
 * status events fill and quits clear. The static helpers build the card text, the attribute lines
 * and the colour codes, and card fixes the line layout that style reads back by index.
 */
package com.welvelio.jarvis;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Styles recognised equipment with a deterministic quality shade.
 * Resource-pack absence is treated like any other loading failure.
 */
final class EquipmentLoreStyle implements Listener {
    /**
     * Order matters: valid maps every three marks onto the next entry, and style passes an entry's
     * index to LorePanels.row as the quality.
     */
    static final List<String> QUALITIES = List.of(
            "common",
            "uncommon",
            "rare",
            "very_rare",
            "legendary",
            "mythic");

    /**
     * Key of the string id read from each item's persistent data; items without it are left
     * untouched.
     */
    private static final NamespacedKey ID =
            new NamespacedKey("executableitems", "ei-id");
    /**
     * Must match the whole id; group 1 is the quality, group 2 the mark digits and group 3 the
     * armour slot, so dr_s1_rare_mk7_helmet gives rare, 7 and helmet.
     */
    private static final Pattern EQUIPMENT = Pattern.compile(
            "dr_s1_(common|uncommon|rare|very_rare|legendary|mythic)_mk([0-9]+)"
                    + "_(helmet|chestplate|leggings|boots)");
    /**
     * Display order of enchantments on the card; keys not listed here sort after all of these.
     */
    private static final List<String> ENCHANT_ORDER = List.of(
            "protection",
            "unbreaking",
            "mending",
            "thorns",
            "respiration",
            "aqua_affinity",
            "swift_sneak",
            "feather_falling",
            "depth_strider",
            "soul_speed");

    private final Plugin plugin;
    /**
     * UUIDs of players whose last status for the configured pack was a successful load; each
     * refresh reads it to choose panel or plain styling.
     */
    private final Set<UUID> panelsLoaded = new HashSet<>();

    EquipmentLoreStyle(Plugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Players already online get a refresh queued at once, since no join event will arrive for
        // them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            later(player);
        }
    }

    private void later(Player player) {
        // Defers refresh to the next server tick, so a click, pickup or slot change has been
        // applied to the inventory by then; the online check skips players who left in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                refresh(player);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void joined(PlayerJoinEvent event) {
        later(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void left(PlayerQuitEvent event) {
        // Removing the entry keeps the set to online players; a rejoining player gets panels again
        // only after a new load status.
        panelsLoaded.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void pack(PlayerResourcePackStatusEvent event) {
        // The pack id is read from the file on every status event, and statuses for any other pack
        // are ignored.
        File file = new File(plugin.getDataFolder().getParentFile(),
                "WelvelioGUI/gui-pack.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        if (!event.getID().toString().equals(data.getString("id", ""))) {
            return;
        }
        // A load adds the player; accepted and downloaded are intermediate steps that change
        // nothing; every other status removes the player, so styling falls back to plain text.
        if (event.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) {
            panelsLoaded.add(event.getPlayer().getUniqueId());
            later(event.getPlayer());
        } else if (event.getStatus() != PlayerResourcePackStatusEvent.Status.ACCEPTED
                && event.getStatus() != PlayerResourcePackStatusEvent.Status.DOWNLOADED) {
            panelsLoaded.remove(event.getPlayer().getUniqueId());
            later(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void held(PlayerItemHeldEvent event) {
        later(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void clicked(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            later(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void closed(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            later(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void pickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            later(player);
        }
    }

    private void refresh(Player player) {
        // Styles each stack from getContents in place, using the player's current panel state.
        for (ItemStack item : player.getInventory().getContents()) {
            style(item, panelsLoaded.contains(player.getUniqueId()));
        }
    }

    private void style(ItemStack item, boolean panels) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        String id = meta.getPersistentDataContainer().get(ID, PersistentDataType.STRING);
        if (id == null) {
            return;
        }
        // Items carrying a refit marker are handed to RefitItemArtwork and skip the rest of this
        // method.
        if (meta.getPersistentDataContainer()
                .has(EquipmentRefits.ORG, PersistentDataType.STRING)) {
            RefitItemArtwork.style(item, panels);
            return;
        }
        Matcher match = EQUIPMENT.matcher(id);
        if (!match.matches()) {
            return;
        }
        int mark;
        // A digit run too long for an int makes parseInt throw, and such an item is skipped rather
        // than styled.
        try {
            mark = Integer.parseInt(match.group(2));
        } catch (NumberFormatException invalid) {
            return;
        }
        String quality = match.group(1);
        String slot = match.group(3);
        // The mark must fit its quality and the material must be netherite of the named slot, so
        // leggings need NETHERITE_LEGGINGS.
        if (!valid(quality, mark)
                || !item.getType().name().equals("NETHERITE_" + slot.toUpperCase(Locale.ROOT))) {
            return;
        }

        // Enchantments are keyed by the key part only, such as protection, which is the form
        // ENCHANT_ORDER and label expect.
        TreeMap<String, Integer> enchants = new TreeMap<>();
        meta.getEnchants().forEach((enchantment, level) ->
                enchants.put(enchantment.getKey().getKey(), level));
        // A later pass reads back the name this method wrote; an existing name is kept as plain
        // text without private-use characters, otherwise a default such as Imperial Chestplate is
        // used.
        String title = meta.hasDisplayName()
                ? PlainTextComponentSerializer.plainText()
                .serialize(meta.displayName())
                .replaceAll("\\p{Co}", "")
                : "Imperial " + label(slot);
        ItemLoreCard.Card card = card(quality, mark, title.strip(), enchants);

        // Position of the quality in QUALITIES, from 0 for common to 5 for mythic.
        int q = QUALITIES.indexOf(quality);
        // With panels each line goes through LorePanels.row with a row index: 0 for the name, 1
        // for the quality header, 2 and 5 for section headings, 3 or 6 for inner lines and 4 or 7
        // for a section's last line; without panels the same text is deserialised from legacy
        // codes.
        var name = panels
                ? LorePanels.row(q, 0, card.name())
                : LorePanels.LEGACY.deserialize(card.name());
        ArrayList<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(panels
                ? LorePanels.row(q, 1, card.lore().getFirst())
                : LorePanels.LEGACY.deserialize(card.lore().getFirst()));
        // These fixed lines repeat the text card writes at indices 1 to 4; only its header and
        // entries are reused from the card.
        lore.add(LorePanels.LEGACY.deserialize("&8S1 | STILLSUIT EQUIPMENT"));
        lore.add(Component.empty());
        lore.add(LorePanels.LEGACY.deserialize("&7&oForged for the long desert."));
        lore.add(Component.empty());
        // Enchantment entries start at index 6 because card writes six fixed lines first; card
        // also always adds at least one entry, so the last-row index is always used.
        List<String> entries = card.lore().subList(6, card.lore().size());
        lore.add(panels
                ? LorePanels.row(q, 2, colour(quality) + "&lENCHANTMENTS")
                : LorePanels.LEGACY.deserialize(colour(quality) + "&lENCHANTMENTS"));
        for (int i = 0; i < entries.size(); i++) {
            lore.add(panels
                    ? LorePanels.row(q, i == entries.size() - 1 ? 4 : 3, entries.get(i))
                    : LorePanels.LEGACY.deserialize(entries.get(i)));
        }
        lore.add(Component.empty());
        // stats never returns an empty list, so row 7 always closes the section.
        List<String> stats = stats(item);
        lore.add(panels
                ? LorePanels.row(q, 5, hex("78c6b0") + "&lSTATS")
                : LorePanels.LEGACY.deserialize(hex("78c6b0") + "&lSTATS"));
        for (int i = 0; i < stats.size(); i++) {
            String line = stats.get(i);
            lore.add(panels
                    ? LorePanels.row(q, i == stats.size() - 1 ? 7 : 6, line)
                    : LorePanels.LEGACY.deserialize(line));
        }
        // Without panels the tooltip style is set to null.
        NamespacedKey tooltip = panels
                ? new NamespacedKey("welvelio", "quality/" + quality)
                : null;
        // When tooltip, name, lore and the hidden-attributes flag already match, the item is left
        // untouched, so repeated refreshes do not rewrite unchanged items.
        if (Objects.equals(tooltip, meta.getTooltipStyle())
                && name.equals(meta.displayName())
                && lore.equals(meta.lore())
                && meta.hasItemFlag(ItemFlag.HIDE_ATTRIBUTES)) {
            return;
        }
        meta.setTooltipStyle(tooltip);
        meta.displayName(name);
        meta.lore(lore);
        // Vanilla attribute lines are hidden because the STATS section lists them.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
    }

    /**
     * Lists the modifiers for the material's own equipment slot, one legacy-coded line each; armor
     * ADD_NUMBER 3 gives Armour then +3, and ADD_SCALAR 0.1 gives +10% base.
     */
    static List<String> stats(ItemStack item) {
        ArrayList<String> stats = new ArrayList<>();
        ItemAttributeModifiers attributes =
                item.getData(DataComponentTypes.ATTRIBUTE_MODIFIERS);
        if (attributes != null) {
            for (ItemAttributeModifiers.Entry entry : attributes.modifiers()) {
                if (!entry.getGroup().test(item.getType().getEquipmentSlot())) {
                    continue;
                }
                String id = entry.attribute().getKey().getKey();
                double amount = entry.modifier().getAmount();
                String name = label(id);
                // Any other operation throws, which propagates out of style and ends the refresh
                // pass for that player.
                String value = switch (entry.modifier().getOperation()) {
                    case ADD_NUMBER -> {
                        if (id.equals("knockback_resistance")) {
                            name = "Knockback resist";
                            yield number(amount * 100) + "%";
                        }
                        yield number(amount);
                    }
                    case ADD_SCALAR -> number(amount * 100) + "% base";
                    case MULTIPLY_SCALAR_1 -> number(amount * 100) + "% total";
                    default -> throw new IllegalStateException("Unsupported attribute operation");
                };
                if (id.equals("armor")) {
                    name = "Armour";
                }
                if (id.equals("armor_toughness")) {
                    name = "Toughness";
                }
                // The plus sign is added only for non-negative amounts; negative ones already
                // carry the minus from number.
                stats.add(hex("78c6b0") + name + "  &r" + hex("b5e5d9") + "&o"
                        + (amount >= 0 ? "+" : "") + value);
            }
        }
        // The fallback line keeps the list non-empty.
        if (stats.isEmpty()) {
            stats.add("&8No base attributes");
        }
        return stats;
    }

    static String number(double value) {
        // Rounds half up to two places and drops trailing zeros: 0.125 gives 0.13 and 2.0 gives 2,
        // while toPlainString keeps 10.00 from showing as 1E+1.
        return BigDecimal.valueOf(value)
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    static boolean valid(String quality, int mark) {
        // Marks 0 to 14 map three per quality, with mark / 3 indexing QUALITIES, so 7 is rare and
        // 12 to 14 are legendary; mythic is valid only at 14, which is also legendary's top mark.
        return mark >= 0 && mark <= 14 && (quality.equals("mythic")
                ? mark == 14
                : QUALITIES.get(mark / 3).equals(quality));
    }

    static String colour(String quality) {
        // Unknown qualities throw; card runs valid first, which rejects them with its own
        // exception.
        return switch (quality) {
            case "common" -> "&f";
            case "uncommon" -> "&a";
            case "rare" -> "&9";
            case "very_rare" -> "&5";
            case "legendary" -> "&6";
            case "mythic" -> "&d";
            default -> throw new IllegalArgumentException("Unknown quality");
        };
    }

    static String shade(String quality) {
        // Returns the quality's shade as a legacy hex colour built by hex.
        return hex(switch (quality) {
            case "common" -> "cccccc";
            case "uncommon" -> "a6ffa6";
            case "rare" -> "aaaaff";
            case "very_rare" -> "d580d5";
            case "legendary" -> "ffd580";
            case "mythic" -> "ffa6ff";
            default -> throw new IllegalArgumentException("Unknown quality");
        });
    }

    static String hex(String value) {
        // Builds the legacy hex colour form: 78c6b0 becomes &x&7&8&c&6&b&0. The input is not
        // checked, so it must be six hex digits.
        StringBuilder result = new StringBuilder("&x");
        for (char c : value.toCharArray()) {
            result.append('&').append(c);
        }
        return result.toString();
    }

    static String label(String value) {
        // Title-cases each underscore-separated word, so aqua_affinity gives Aqua Affinity; the
        // vanishing curse gets its in-game name instead of Vanishing Curse.
        if (value.equals("vanishing_curse")) {
            return "Curse of Vanishing";
        }
        StringBuilder out = new StringBuilder();
        for (String word : value.split("_")) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    static String roman(int level) {
        // Greedy subtraction over the value table: 14 takes X and then IV, giving XIV. Zero,
        // negatives and values above 3999 come back as decimal digits.
        if (level == 0) {
            return "0";
        }
        if (level < 0 || level > 3999) {
            return Integer.toString(level);
        }
        StringBuilder result = new StringBuilder();
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X",
                "IX", "V", "IV", "I"};
        for (int i = 0; i < values.length; i++) {
            while (level >= values[i]) {
                result.append(symbols[i]);
                level -= values[i];
            }
        }
        return result.toString();
    }

    static ItemLoreCard.Card card(String quality, int mark, String title,
            Map<String, Integer> enchants) {
        if (!valid(quality, mark)) {
            throw new IllegalArgumentException("Quality/MK mismatch");
        }
        String colour = colour(quality);
        String shade = shade(quality);
        ArrayList<String> lines = new ArrayList<>();
        lines.add(colour + "&l" + quality.replace('_', ' ').toUpperCase(Locale.ROOT)
                + " &r&8| " + shade + "&oMK " + roman(mark));
        lines.add("&8S1 | STILLSUIT EQUIPMENT");
        lines.add("");
        lines.add("&7&oForged for the long desert.");
        lines.add("");
        lines.add(colour + "&lENCHANTMENTS");
        // Listed enchantments follow ENCHANT_ORDER, and the rest get rank 100 and follow in
        // alphabetical order, so sharpness, protection and mending give Protection, Mending,
        // Sharpness.
        enchants.entrySet().stream()
                .sorted(Comparator
                        .comparingInt((Map.Entry<String, Integer> e) -> {
                            int i = ENCHANT_ORDER.indexOf(e.getKey());
                            return i < 0 ? 100 : i;
                        })
                        .thenComparing(Map.Entry::getKey))
                .forEach(e -> lines.add(colour + label(e.getKey()) + "  &r"
                        + shade + "&o" + roman(e.getValue())));
        // The None line keeps the enchantment section from being empty.
        if (enchants.isEmpty()) {
            lines.add("&8None");
        }
        // Colour and format codes in either & or § form are removed, until none is left, so the
        // title shows only in the quality colour.
        String plain = title, stripped;
        while (!(stripped = plain.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "")).equals(plain)) plain = stripped;
        // List.copyOf returns an unmodifiable list, so callers cannot alter the card's lore.
        return new ItemLoreCard.Card(colour + "&l" + plain,
                List.copyOf(lines));
    }
}
