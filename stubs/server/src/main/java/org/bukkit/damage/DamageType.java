// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.damage;

/** Kinds of damage; GENERIC_KILL passes invulnerability, as the kill command does. */
public enum DamageType { GENERIC, GENERIC_KILL }
