// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** Shares the handlers of BlockFormEvent. */
public class EntityBlockFormEvent extends BlockFormEvent {
    public EntityBlockFormEvent(Block block) { super(block); }
}
