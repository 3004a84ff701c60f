// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.potion;

import io.papermc.paper.potion.PotionMix;

import java.util.LinkedHashMap;

import org.bukkit.NamespacedKey;

/** The server's custom potion mixes, by key; Bukkit.getPotionBrewer() returns the server's one. */
public class PotionBrewer {
    private final LinkedHashMap<NamespacedKey, PotionMix> mixes = new LinkedHashMap<>();

    /** A mix with the key of an existing one replaces it. */
    public void addPotionMix(PotionMix mix) { mixes.put(mix.getKey(), mix); }

    public void removePotionMix(NamespacedKey key) { mixes.remove(key); }

}
