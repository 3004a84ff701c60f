// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

/** What a player did in a PlayerInteractEvent. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR;

    public boolean isRightClick() { return this == RIGHT_CLICK_BLOCK || this == RIGHT_CLICK_AIR; }
}
