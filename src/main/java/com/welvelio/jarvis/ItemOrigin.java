/*
 * Tags created items with an origin world in persistent data and keeps one matching lore line.
 * created() writes the homeworld at most once per item, skipping preview items and worlds that
 * label() does not recognise, then calls decorate() to rebuild the lore from the stored tag.
 * label() returns null for unknown ids, which both paths treat as "change nothing". configure()
 * must run before the one-argument created(); otherwise server is null and items stay untagged.
 */
package com.welvelio.jarvis;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Persistent provenance recorded on created items. */
final class ItemOrigin {
  static final NamespacedKey WORLD = new NamespacedKey("welvelio", "origin_world");
  /**
   * Process-wide default homeworld, null until configure() is called.
   */
  private static String server;

  static void configure(String value) { server = value; }

  static void created(ItemStack item) { created(item, server); }

  static void created(ItemStack item, String homeworld) {
    if (item == null || item.isEmpty() || homeworld == null) return;
    var meta = item.getItemMeta();
    if (meta == null) return;
    var data = meta.getPersistentDataContainer();
    // The first recorded origin is kept, and items carrying the preview_only key are never tagged.
    if (data.has(WORLD) || data.has(new NamespacedKey("welvelio", "preview_only"))) return;
    String label = label(homeworld);
    // An unrecognised world such as "nether" gives null, so nothing is stored.
    if (label == null) return;
    data.set(WORLD, PersistentDataType.STRING, homeworld);
    decorate(meta);
    // The meta is written back because the stack only changes through setItemMeta.
    item.setItemMeta(meta);
  }

  static void decorate(ItemMeta meta) {
    String origin = meta.getPersistentDataContainer()
        .get(WORLD, PersistentDataType.STRING);
    String label = origin == null ? null : label(origin);
    if (label == null) return;
    var lore = new ArrayList<Component>(
        meta.hasLore() ? meta.lore() : List.of());
    // If a "Herkomstwereld: " line exists, the lore is left entirely as is.
    boolean current = lore.stream().anyMatch(line ->
        PlainTextComponentSerializer.plainText().serialize(line)
            .startsWith("Herkomstwereld: "));
    if (current) return;
    // Old English origin lines are dropped before appending, so repeated decorate calls leave
    // exactly one.
    lore.removeIf(line -> PlainTextComponentSerializer.plainText().serialize(line)
        .startsWith("Origin world: "));
    lore.add(Component.text("Origin world: ", NamedTextColor.DARK_AQUA)
        .append(Component.text(label, NamedTextColor.GRAY))
        .decoration(TextDecoration.ITALIC, false));
    meta.lore(lore);
  }

  /**
   * Writes the meta back so the lore rebuilt from the stored tag reaches the stack.
   */
  static void decorate(ItemStack item) {
    if (item == null || item.isEmpty()) return;
    var meta = item.getItemMeta();
    decorate(meta);
    item.setItemMeta(meta);
  }

  /**
   * Several spellings share one display name, e.g. "sigma_draconis_iv" and "sigmadraken-iv" both
   * give "Sigmadraken IV". Callers guard against null because switching on null throws.
   */
  static String label(String value) {
    return switch (value) {
      case "caladan", "kaladam" -> "Caladan";
      case "sigma-draconis-iv", "sigma_draconis_iv", "sigmadraken-iv" -> "Sigmadraken IV";
      case "arrakis", "arrakduin" -> "Arrakis";
      case "giedi-prime", "giedi_prime", "giedermark" -> "Giedi Prime · Harkonnen";
      case "kaitain", "kaiterhof" -> "Kaitain";
      case "lobby", "guild_lobby" -> "Spacing Guild";
      case "jarvis-hq" -> "J.A.R.V.I.S. HQ";
      default -> null;
    };
  }
}
