// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Builds items; Bukkit.getItemFactory() returns the server's one. */
public class ItemFactory {
    /**
     * Parses the item part of a /give command: id[component=value,...], values in SNBT. Supported
     * components: custom_data (its PublicBukkitValues become the PDC, typed by SNBT suffix),
     * max_stack_size, item_model, damage and enchantments; anything else is rejected.
     */
    public ItemStack createItemStack(String input) {
        Parser p = new Parser(input.strip());
        int start = p.at;
        while (p.more() && p.peek() != '[') p.at++;
        Material type = Material.matchMaterial(p.text.substring(start, p.at));
        if (type == null || !type.isItem()) throw new IllegalArgumentException("Unknown item: " + p.text.substring(start, p.at));
        ItemStack item = new ItemStack(type);
        if (!p.more()) return item;
        ItemMeta meta = item.getItemMeta();
        p.expect('[');
        while (p.skip() != ']') {
            String name = p.word(true);
            if (name.startsWith("minecraft:")) name = name.substring(10);
            p.expect('=');
            Object value = p.value();
            // Only these five components are read here and every other one throws, while the
            // server's createItemStack accepts any component that /give does.
            switch (name) {
                case "custom_data" -> {
                    Map<?, ?> data = (Map<?, ?>) value;
                    for (Map.Entry<?, ?> e : data.entrySet()) {
                        // Other custom_data entries throw here, where the server keeps them as
                        // custom data on the item.
                        if (!e.getKey().equals("PublicBukkitValues"))
                            throw new IllegalArgumentException("Only PublicBukkitValues custom data is kept: " + e.getKey());
                        for (Map.Entry<?, ?> tag : ((Map<?, ?>) e.getValue()).entrySet())
                            set(meta.getPersistentDataContainer(), NamespacedKey.fromString((String) tag.getKey()), tag.getValue());
                    }
                }
                case "max_stack_size" -> meta.setMaxStackSize(((Number) value).intValue());
                case "item_model" -> meta.setItemModel(NamespacedKey.fromString((String) value));
                case "damage" -> meta.setDamage(((Number) value).intValue());
                case "enchantments" -> {
                    Map<?, ?> levels = (Map<?, ?>) value;
                    if (levels.get("levels") instanceof Map<?, ?> nested) levels = nested;
                    for (Map.Entry<?, ?> e : levels.entrySet()) {
                        Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString((String) e.getKey()));
                        if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment: " + e.getKey());
                        meta.addEnchant(enchantment, ((Number) e.getValue()).intValue(), true);
                    }
                }
                default -> throw new IllegalArgumentException("Unsupported item component: " + name);
            }
            if (p.skip() == ',') p.at++;
        }
        p.expect(']');
        if (p.skip() != 0) throw new IllegalArgumentException("Trailing text after item: " + p.text.substring(p.at));
        item.setItemMeta(meta);
        return item;
    }

    private static void set(PersistentDataContainer data, NamespacedKey key, Object value) {
        if (key == null) throw new IllegalArgumentException("Invalid custom data key");
        // Arrays, lists and nested compounds throw here, though the server's persistent data
        // container can hold those tag types too.
        switch (value) {
            case Byte b -> data.set(key, PersistentDataType.BYTE, b);
            case Short s -> data.set(key, PersistentDataType.SHORT, s);
            case Integer i -> data.set(key, PersistentDataType.INTEGER, i);
            case Long l -> data.set(key, PersistentDataType.LONG, l);
            case Float f -> data.set(key, PersistentDataType.FLOAT, f);
            case Double d -> data.set(key, PersistentDataType.DOUBLE, d);
            case String s -> data.set(key, PersistentDataType.STRING, s);
            default -> throw new IllegalArgumentException("Unsupported custom data value for " + key);
        }
    }

    /** SNBT: compounds, lists, quoted or bare strings, numbers with b/s/l/f/d suffixes, true/false as bytes. */
    private static final class Parser {
        final String text;
        int at;

        Parser(String text) { this.text = text; }

        boolean more() { return at < text.length(); }
        char peek() { return text.charAt(at); }

        /** Skips blanks; the next character, or 0 at the end. */
        char skip() {
            while (more() && Character.isWhitespace(peek())) at++;
            return more() ? peek() : 0;
        }

        void expect(char c) {
            if (skip() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + at + " in " + text);
            at++;
        }

        /** A quoted or bare word; colons are part of bare names and values but end compound keys. */
        String word(boolean colon) {
            char c = skip();
            if (c == '"' || c == '\'') return quoted();
            int start = at;
            while (more() && (Character.isLetterOrDigit(peek()) || "_-.+/".indexOf(peek()) >= 0 || colon && peek() == ':')) at++;
            if (start == at) throw new IllegalArgumentException("Expected a name at " + at + " in " + text);
            return text.substring(start, at);
        }

        String quoted() {
            char quote = text.charAt(at++);
            StringBuilder out = new StringBuilder();
            while (peek() != quote) {
                if (peek() == '\\') at++;
                out.append(text.charAt(at++));
            }
            at++;
            return out.toString();
        }

        Object value() {
            char c = skip();
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (skip() != '}') {
                    String key = word(false);
                    expect(':');
                    map.put(key, value());
                    if (skip() == ',') at++;
                }
                at++;
                return map;
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') at++;
                }
                at++;
                return list;
            }
            if (c == '"' || c == '\'') return quoted();
            String word = word(true);
            if (word.equals("true") || word.equals("false")) return (byte) (word.equals("true") ? 1 : 0);
            if (!word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[bBsSlLfFdD]?")) return word;
            String digits = word.substring(0, word.length() - (Character.isLetter(word.charAt(word.length() - 1)) ? 1 : 0));
            return switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
                case 'b' -> Byte.parseByte(digits);
                case 's' -> Short.parseShort(digits);
                case 'l' -> Long.parseLong(digits);
                case 'f' -> Float.parseFloat(digits);
                case 'd' -> Double.parseDouble(digits);
                default -> digits.matches("[-+]?\\d+") ? (Object) Integer.parseInt(digits) : (Object) Double.parseDouble(digits);
            };
        }
    }
}
