// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

/** A server ban list; the stand-in keeps only the profile list (org.bukkit.ban.ProfileBanList). */
public abstract class BanList<T> {
    public enum Type { PROFILE }
}
