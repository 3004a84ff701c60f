/*
 * Loads a JSON item-template catalogue into three lookup maps and answers grade queries from them.
 * The constructor reads a UTF-8 stream and rejects it unless the top-level policy and every
 * template row's policy equal VERSION. Each row becomes a Grade through grade(), whose record
 * constructor checks quality, class and mark. template() is the base lookup that stillsuit,
 * spiceShovel and previousKitShovel build on. The maps are filled only while constructing and are
 * only read afterwards.
 */
package com.welvelio.jarvis;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Item grade rules, native rarity tiers and the item-template catalogue. */
final class ItemMetadataPolicy {
  /**
   * Must equal the catalogue's "policy" field and each template row's; previousKitShovel also
   * compares it with a version string stored earlier.
   */
  static final String VERSION = "s1-item-metadata-v1";
  static final List<String> QUALITIES = List.of("common", "uncommon",
      "rare", "very_rare", "legendary", "mythic", "relic");

  private record Template(String material, Grade grade) {}

  record Grade(String quality, String mark, String itemClass) {
    Grade {
      if (!QUALITIES.contains(quality)
          || !Set.of("resource", "equipment", "mining-tool", "weapon", "menu",
              "consumable", "flight-equipment", "flight-consumable", "relic")
          .contains(itemClass)) {
        throw new IllegalArgumentException("Invalid item metadata");
      }
      // Relics must be relic on both axes and carry the infinite mark.
      if (quality.equals("relic") || itemClass.equals("relic")) {
        if (!quality.equals("relic") || !itemClass.equals("relic")
            || !mark.equals("infinite")) {
          throw new IllegalArgumentException("Relic mark required");
        }
      } else if (!mark.matches("(?:[0-9]|1[0-4])")) {
        throw new IllegalArgumentException("Invalid item mark");
      }
    }
    String label() {
      // Validation guarantees parseInt only sees 0 to 14 and that only relic grades reach the
      // infinite branch, so a relic prints "RELIC | MK ∞" and very_rare becomes "VERY RARE".
      return quality.replace('_', ' ').toUpperCase(Locale.ROOT) + " | MK "
          + (mark.equals("infinite") ? "∞"
          : EquipmentLoreStyle.roman(Integer.parseInt(mark)));
    }
  }

  /**
   * Optional in the catalogue, unlike nativeRarity and templates.
   */
  private final Map<String, Grade> materialGrades = new HashMap<>();
  private final Map<String, Grade> nativeGrades = new HashMap<>();
  /**
   * Keyed by item id; the stored material is upper-cased at load.
   */
  private final Map<String, Template> templates = new HashMap<>();

  /**
   * True only for a known id/material template of class equipment whose material is an armour
   * piece such as "LEATHER_HELMET".
   */
  boolean stillsuit(String id, String material) {
    Grade grade = template(id, material);
    return grade != null && grade.itemClass().equals("equipment")
        && material.matches("[A-Z_]+_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)");
  }

  boolean spiceShovel(String id, String material) {
    Grade grade = template(id, material);
    // The id suffix accepts marks 1 to 14, so an mk0 id fails here even though Grade allows mark
    // "0".
    return grade != null && id.matches("dr_s1_spice_shovel_mk(?:[1-9]|1[0-4])")
        && grade.itemClass().equals("mining-tool")
        && material.endsWith("_SHOVEL");
  }

  /**
   * Rebuilds the template id from the stored mark, e.g. "3" gives "dr_s1_spice_shovel_mk3". The
   * spiceShovel check runs first and short-circuits, so template() is non-null when quality() is
   * read.
   */
  boolean previousKitShovel(String material, String quality, String mark,
      String itemClass, String version) {
    return VERSION.equals(version) && "mining-tool".equals(itemClass)
        && mark != null && spiceShovel("dr_s1_spice_shovel_mk" + mark, material)
        && Objects.equals(template("dr_s1_spice_shovel_mk" + mark, material)
        .quality(), quality);
  }

  ItemMetadataPolicy(java.io.InputStream input) throws java.io.IOException {
    if (input == null) throw new java.io.IOException("Item template catalogue missing");
    try (var reader = new java.io.InputStreamReader(input,
        java.nio.charset.StandardCharsets.UTF_8)) {
      var data = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
      if (!VERSION.equals(data.get("policy").getAsString())) {
        throw new java.io.IOException("Item template policy mismatch");
      }
      for (var e : data.getAsJsonObject("nativeRarity").entrySet()) {
        // Native rows without itemClass fall back to "resource".
        nativeGrades.put(e.getKey(), grade(e.getValue().getAsJsonObject(), "resource"));
      }
      if (data.has("materialGrades")) {
        for (var e : data.getAsJsonObject("materialGrades").entrySet()) {
          materialGrades.put(e.getKey(), grade(e.getValue().getAsJsonObject(), "resource"));
        }
      }
      for (var e : data.getAsJsonObject("templates").entrySet()) {
        var row = e.getValue().getAsJsonObject();
        if (!VERSION.equals(row.get("policy").getAsString())) {
          throw new java.io.IOException("Item template policy mismatch");
        }
        // Upper-casing here means template() callers must pass upper-case material names, e.g.
        // "IRON_SHOVEL".
        templates.put(e.getKey(), new Template(
            row.get("material").getAsString().toUpperCase(Locale.ROOT),
            grade(row, "resource")));
      }
    } catch (RuntimeException invalid) {
      // Gson parse errors, missing fields (get returns null) and Grade validation failures all
      // surface as one checked IOException.
      throw new java.io.IOException("Invalid item template catalogue", invalid);
    }
    // Checked after the try, so this message is not wrapped; it counts distinct tier keys.
    if (nativeGrades.size() != 4) throw new java.io.IOException("Four native rarity tiers required");
  }

  /**
   * The fallback class applies only when the row has no itemClass; every caller here passes
   * "resource".
   */
  private static Grade grade(com.google.gson.JsonObject row, String fallback) {
    return new Grade(row.get("quality").getAsString(),
        row.get("equipmentMark").getAsString(),
        row.has("itemClass") ? row.get("itemClass").getAsString() : fallback);
  }

  /**
   * Returns null for an unknown material, whereas nativeGrade throws.
   */
  Grade materialGrade(String material) { return materialGrades.get(material); }

  Grade nativeGrade(String rarity) {
    Grade grade = nativeGrades.get(rarity);
    if (grade == null) throw new IllegalArgumentException("Unknown native rarity");
    return grade;
  }

  Grade template(String id, String material) {
    Template row = templates.get(id);
    // Null when the id is unknown or its material differs from the caller's.
    return row == null || !row.material.equals(material) ? null : row.grade;
  }
}
