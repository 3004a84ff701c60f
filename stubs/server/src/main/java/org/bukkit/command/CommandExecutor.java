// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.command;

public interface CommandExecutor {
    /** false makes the server send the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
