package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Draws refitted equipment from the refit tags it carries. */
final class RefitItemArtwork {
    private static final NamespacedKey SEASON = new NamespacedKey("welvelio", "origin_season");

    /**
     * The story rows the original item showed, in the design lore form of ItemDesignPreview
     * ({text, color, bold, italic}). They are the lines after the "S1 | ..." line and its blank
     * spacer, up to the next blank line; an item without that line has an empty story.
     */
    static JsonArray story(ItemStack before) {
        JsonArray rows = new JsonArray();
        List<Component> lore = before.hasItemMeta() && before.getItemMeta().hasLore()
                ? before.getItemMeta().lore() : List.of();
        int start = -1;
        for (int i = 0; i < lore.size() && start < 0; i++) {
            if (plain(lore.get(i)).matches("S1 [|·] .*")) {
                start = i + 2;
            }
        }
        for (int i = Math.max(start, 0); start >= 0 && i < lore.size(); i++) {
            String text = plain(lore.get(i));
            if (text.isBlank()) {
                break;
            }
            // Legacy lines keep their style on a child of an empty root, so the first child with
            // text gives the row its colour and decorations.
            Component styled = lore.get(i).compact();
            while (styled instanceof TextComponent parent && parent.content().isEmpty()
                    && !parent.children().isEmpty()) {
                styled = parent.children().getFirst().applyFallbackStyle(parent.style());
            }
            JsonObject row = new JsonObject();
            row.addProperty("text", text);
            row.addProperty("color", styled.color() == null ? "#AAAAAA" : styled.color().asHexString());
            row.addProperty("bold", styled.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE);
            row.addProperty("italic", styled.decoration(TextDecoration.ITALIC) == TextDecoration.State.TRUE);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Rebuilds name, lore, flags and tooltip of a refitted item in place. Items without a refit
     * organisation or a valid quality and mark are left alone, and nothing is written when the
     * drawing is unchanged, since every click restyles the whole inventory.
     */
    static void style(ItemStack item, boolean panels) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String organisation = data.get(EquipmentRefits.ORG, PersistentDataType.STRING);
        String quality = data.get(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING);
        String mark = data.get(ItemMetadataOverlay.MARK, PersistentDataType.STRING);
        if (organisation == null || quality == null || mark == null
                || !mark.matches("(?:[0-9]|1[0-4])")
                || !EquipmentLoreStyle.valid(quality, Integer.parseInt(mark))) {
            return;
        }
        String itemClass = data.getOrDefault(ItemMetadataOverlay.CLASS, PersistentDataType.STRING, "equipment");
        String title = data.getOrDefault(EquipmentRefits.TITLE, PersistentDataType.STRING,
                EquipmentLoreStyle.label(item.getType().name().toLowerCase(Locale.ROOT)));
        TreeMap<String, Integer> enchants = new TreeMap<>();
        meta.getEnchants().forEach((enchantment, level) ->
                enchants.put(enchantment.getKey().getKey(), level));
        // The stillsuit card supplies the name, the quality line and the enchantment rows, so
        // refitted and issued equipment read alike.
        ItemLoreCard.Card card = EquipmentLoreStyle.card(quality, Integer.parseInt(mark), title, enchants);
        int q = EquipmentLoreStyle.QUALITIES.indexOf(quality);

        ArrayList<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(line(q, 1, card.lore().getFirst(), panels));
        lore.add(LorePanels.LEGACY.deserialize("&8"
                + data.getOrDefault(SEASON, PersistentDataType.STRING, "S1") + " | "
                + (itemClass.equals("equipment") ? "STILLSUIT EQUIPMENT" : itemClass.toUpperCase(Locale.ROOT))));
        lore.add(Component.empty());
        String story = data.get(EquipmentRefits.STORY, PersistentDataType.STRING);
        JsonArray rows = story == null ? new JsonArray() : JsonParser.parseString(story).getAsJsonArray();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            lore.add(Component.text(row.get("text").getAsString(),
                            TextColor.fromHexString(row.get("color").getAsString()))
                    .decoration(TextDecoration.BOLD, row.get("bold").getAsBoolean())
                    .decoration(TextDecoration.ITALIC, row.get("italic").getAsBoolean()));
        }
        if (!rows.isEmpty()) {
            lore.add(Component.empty());
        }
        // Only the organisation's plain values are shown, as lore card facts; nested values are
        // left to the website.
        boolean facts = false;
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(organisation).getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                lore.add(LorePanels.LEGACY.deserialize("&6" + EquipmentLoreStyle.label(entry.getKey()) + " &8› &f"
                        + entry.getValue().getAsString().replaceAll("[§&][0-9a-fk-orA-FK-OR]", ""))
                        .decoration(TextDecoration.ITALIC, false));
                facts = true;
            }
        }
        if (facts) {
            lore.add(Component.empty());
        }
        // Row kinds as in EquipmentLoreStyle: 2 enchantment header, 3 and 4 entries, 5 stats
        // header, 6 and 7 stats, the last entry of each list taking the higher kind.
        List<String> entries = card.lore().subList(6, card.lore().size());
        lore.add(line(q, 2, EquipmentLoreStyle.colour(quality) + "&lENCHANTMENTS", panels));
        for (int i = 0; i < entries.size(); i++) {
            lore.add(line(q, i == entries.size() - 1 ? 4 : 3, entries.get(i), panels));
        }
        lore.add(Component.empty());
        List<String> stats = EquipmentLoreStyle.stats(item);
        lore.add(line(q, 5, EquipmentLoreStyle.hex("78c6b0") + "&lSTATS", panels));
        for (int i = 0; i < stats.size(); i++) {
            lore.add(line(q, i == stats.size() - 1 ? 7 : 6, stats.get(i), panels));
        }
        lore.add(Component.empty());
        lore.add(LorePanels.LEGACY.deserialize("&8J.A.R.V.I.S. | Refit revision "
                + data.getOrDefault(EquipmentRefits.REVISION, PersistentDataType.INTEGER, 1)));
        meta.displayName(line(q, 0, card.name(), panels));
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        meta.setTooltipStyle(panels ? new NamespacedKey("welvelio", "quality/" + quality) : null);
        // The origin line goes back on before comparing, so an unchanged item is not rewritten.
        ItemOrigin.decorate(meta);
        if (Objects.equals(meta, item.getItemMeta())) {
            return;
        }
        item.setItemMeta(meta);
    }

    private static Component line(int quality, int kind, String text, boolean panels) {
        return panels ? LorePanels.row(quality, kind, text)
                : LorePanels.LEGACY.deserialize(text).decoration(TextDecoration.ITALIC, false);
    }

    private static String plain(Component line) {
        return PlainTextComponentSerializer.plainText().serialize(line);
    }

    private RefitItemArtwork() {}
}
