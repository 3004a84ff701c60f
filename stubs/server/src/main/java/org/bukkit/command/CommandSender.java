// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    void sendMessage(String message);
    /** Printed as plain text unless the sender keeps components itself. */
    default void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    String getName();
    boolean hasPermission(String node);
    boolean isOp();
}
