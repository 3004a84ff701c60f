// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;

/** Shares the handlers of HangingBreakEvent. */
public class HangingBreakByEntityEvent extends HangingBreakEvent {
    public HangingBreakByEntityEvent(Entity hanging) { super(hanging); }
}
