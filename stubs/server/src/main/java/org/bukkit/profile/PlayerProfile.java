// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.profile;

import java.util.Objects;
import java.util.UUID;

/** A player's identity: UUID and name, either may be unknown (null). */
public class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) { this.id = id; this.name = name; }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }

    @Override public boolean equals(Object o) { return o instanceof PlayerProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name); }
    @Override public int hashCode() { return Objects.hash(id, name); }
    @Override public String toString() { return name + " " + id; }
}
