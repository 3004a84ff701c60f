// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
