// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.command;

/** A command's executor failed; Bukkit.dispatchCommand throws it to its caller. */
public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
