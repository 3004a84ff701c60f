/*
 * Registers the invite, accept and leave commands with one shared executor that checks argument
 * counts, sends the action to the shared game API on an async task, and relays the reply to the
 * player on the main thread. A concurrent set allows one clan command per player in flight, and an
 * invite reply can also carry a message that is forwarded to the invited player.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ClanCommands {
    /**
     * Keys double as command names and as the action sent to the API; the values are the usage
     * lines shown on a wrong argument count.
     */
    private static final Map<String, String> USAGE = Map.of(
            "invite", "/invite <player>", "accept", "/accept [clan tag]", "leave", "/leave");

    static void register(JarvisTranslator plugin, SharedGameApi api) {
        // Concurrent because entries are added on the main thread and removed on the async task.
        var pending = ConcurrentHashMap.<UUID>newKeySet();
        for (String action : USAGE.keySet()) Objects.requireNonNull(plugin.getCommand(action))
                .setExecutor((sender, command, label, args) -> {
            if (!(sender instanceof Player player)) { sender.sendMessage("Use this command as a player."); return true; }
            // invite needs exactly one argument, accept zero or one, and leave none.
            if ((action.equals("invite") && args.length != 1) || (action.equals("accept") && args.length > 1)
                    || (action.equals("leave") && args.length != 0)) {
                player.sendMessage("Usage: " + USAGE.get(action)); return true;
            }
            UUID uuid = player.getUniqueId();
            // add returns false when this player already has a clan command in flight.
            if (!pending.add(uuid)) { player.sendMessage("A clan command is already in progress."); return true; }
            JsonObject input = new JsonObject();
            input.addProperty("uuid", uuid.toString());
            input.addProperty("action", action);
            // Only invite and a one-argument accept send a target.
            if (args.length == 1) input.addProperty("target", args[0]);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    JsonObject result = api.clanCommand(input);
                    String message = result.get("message").getAsString();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player self = Bukkit.getPlayer(uuid);
                        if (self != null) self.sendMessage(message);
                        // The invitee is told only when the reply names their UUID and they are
                        // online; invitationMessage must then be present as well.
                        if (action.equals("invite") && result.has("inviteeUuid")) {
                            Player invitee = Bukkit.getPlayer(UUID.fromString(result.get("inviteeUuid").getAsString()));
                            if (invitee != null) invitee.sendMessage(result.get("invitationMessage").getAsString());
                        }
                    });
                } catch (Exception error) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player self = Bukkit.getPlayer(uuid);
                        if (self != null) self.sendMessage(
                                "The clan register could not confirm the command. Please check your clan before retrying.");
                    });
                } finally { pending.remove(uuid); }
            });
            return true;
        });
    }
}
