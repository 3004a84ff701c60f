/*
 * Decides whether a typed command targets one of the listed faction or town roots with a changing
 * subcommand. A leading slash and any namespace prefix before a colon are stripped first.
 * "/towny:town claim" is blocked, while "town", "t info" and "f power" are not; "f power x" is
 * blocked.
 */
package com.welvelio.jarvis;

import java.util.Locale;
import java.util.Set;

/** Blocks faction and town commands other than their read-only subcommands. */
final class NativeCommandPolicy {
    private static final Set<String> ROOTS = Set.of("mf", "f", "faction", "factions", "power",
            "t", "town", "towny", "townyadmin", "ta", "n", "nation");
    static boolean blocked(String command) {
        String[] words = command.trim().toLowerCase(Locale.ROOT).replaceFirst("^/", "").split("\\s+");
        String root = words[0].substring(words[0].lastIndexOf(':') + 1);
        if (!ROOTS.contains(root)) return false;
        if (words.length == 1 || Set.of("info", "list", "members", "who", "help", "here").contains(words[1])) return false;
        if (Set.of("mf", "f", "faction", "factions").contains(root) && words[1].equals("power") && words.length == 2)
            return false;
        return true;
    }
    private NativeCommandPolicy() {}
}
