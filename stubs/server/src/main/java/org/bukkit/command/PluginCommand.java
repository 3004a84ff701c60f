// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml; without an executor the plug-in itself handles it. */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name);
        this.plugin = plugin; this.usage = usage == null ? "" : usage;
        if (plugin instanceof CommandExecutor own) executor = own;
        if (plugin instanceof TabCompleter own) completer = own;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) { sender.sendMessage("Cannot execute command '" + label + "': " + plugin.getName() + " is disabled."); return true; }
        try {
            if ((executor == null || !executor.onCommand(sender, this, label, args)) && !usage.isEmpty())
                for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        } catch (Throwable failure) {
            throw new CommandException("Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), failure);
        }
        return true;
    }

    /** Null from the completer, or no completer, gives no suggestions here (the server would offer player names). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}
