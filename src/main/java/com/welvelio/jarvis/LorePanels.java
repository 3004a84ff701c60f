/*
 * Renders one lore line as styled text, framed by custom-font glyphs when it fits. width estimates
 * the pixel length of an ampersand- or section-coded string from a per-character advance table.
 * row uses that estimate both to decide whether to frame the line and to pick the closing glyph.
 */
package com.welvelio.jarvis;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Builds lore rows framed by panel glyphs from a custom font. */
final class LorePanels {
    static final int WIDTH = 176;
    static final Key FONT = Key.key("welvelio:lore_panels");
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /** Pixel advances of the printable ASCII characters, starting at the space character. */
    static final String ADVANCES = "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";

    /**
     * Any character after & or § is consumed as a code and adds no width. Only l turns bold on;
     * colour digits, a-f, r and x turn it off. Characters outside printable ASCII count 6, so "é"
     * measures 6, or 7 after "&l", since bold adds 1 to every non-space character.
     */
    static int width(String legacy) {
        int width = 0;
        boolean bold = false;
        for (int i=0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if ((c == '&' || c == '§') && i + 1 < legacy.length()) {
                char code = Character.toLowerCase(legacy.charAt(++i));
                if (code == 'l') bold = true;
                else if ("0123456789abcdefrx".indexOf(code) >= 0) bold = false;
                continue;
            }
            width += (c < 32 || c >= 127 ? 6 : ADVANCES.charAt(c - 32) - '0') + (bold && c != ' ' ? 1 : 0);
        }
        return width;
    }
    static Component glyph(int code) {
        return Component.text(Character.toString(code)).font(FONT).color(NamedTextColor.WHITE)
                .decoration(TextDecoration.BOLD, false).decoration(TextDecoration.ITALIC, false);
    }
    static Component row(int quality, int kind, String legacy) {
        Component text = Component.empty().decoration(TextDecoration.ITALIC, false)
                .append(LEGACY.deserialize(legacy).font(Key.key("minecraft:default")));
        int size = width(legacy);
        // Text wider than 168 pixels (WIDTH minus 8) is returned with no frame; a measured width
        // of 169 takes this path.
        if (size > WIDTH - 8) return text;
        // The opening glyph's code point is offset by quality times 8 plus kind, and the closing
        // glyph's code point falls by one for each measured pixel.
        return Component.empty().append(glyph(0xE900 + quality * 8 + kind)).append(glyph(0xE9FF))
                .append(glyph(0xEA04)).append(text).append(glyph(0xEAAC - size));
    }
    private LorePanels() {}
}
