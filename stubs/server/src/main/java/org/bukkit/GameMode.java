// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
