// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.ban;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.profile.PlayerProfile;

/** The local ban list, in memory, keyed by UUID. Expired bans count as absent and are dropped. */
public class ProfileBanList extends BanList<com.destroystokyo.paper.profile.PlayerProfile> {
    private final Map<UUID, BanEntry<com.destroystokyo.paper.profile.PlayerProfile>> entries = new ConcurrentHashMap<>();

    /** Replaces any ban of the same UUID; a null expiry bans for ever. */
    public BanEntry<com.destroystokyo.paper.profile.PlayerProfile> addBan(PlayerProfile target, String reason, Instant expires, String source) {
        if (target.getUniqueId() == null) throw new IllegalArgumentException("A profile ban needs a UUID");
        var entry = new BanEntry<>(new com.destroystokyo.paper.profile.PlayerProfile(target.getUniqueId(), target.getName()),
                reason, new Date(), expires == null ? null : Date.from(expires), source);
        entries.put(target.getUniqueId(), entry);
        return entry;
    }

    public BanEntry<com.destroystokyo.paper.profile.PlayerProfile> getBanEntry(PlayerProfile target) {
        if (target.getUniqueId() == null) return null;
        var entry = entries.get(target.getUniqueId());
        if (entry != null && entry.getExpiration() != null && !entry.getExpiration().after(new Date())) {
            entries.remove(target.getUniqueId(), entry);
            return null;
        }
        return entry;
    }

    public boolean isBanned(PlayerProfile target) { return getBanEntry(target) != null; }

    public void pardon(PlayerProfile target) { if (target.getUniqueId() != null) entries.remove(target.getUniqueId()); }

    public Set<BanEntry<com.destroystokyo.paper.profile.PlayerProfile>> getBanEntries() {
        Set<BanEntry<com.destroystokyo.paper.profile.PlayerProfile>> current = new LinkedHashSet<>();
        for (var entry : entries.values()) if (getBanEntry(entry.getBanTarget()) != null) current.add(entry);
        return current;
    }
}
