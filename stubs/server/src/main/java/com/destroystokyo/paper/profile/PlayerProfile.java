// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** Paper's profile type, the one ban lists hold. */
public class PlayerProfile extends org.bukkit.profile.PlayerProfile {
    public PlayerProfile(UUID id, String name) { super(id, name); }
}
