/*
 * Registers /redeem, which sends a player's gift key to the shared game API off the server thread
 * and reports the answer back on it. The running set, captured by both lambdas, allows one
 * redemption per player until its result is handled. The set is only touched on the server thread.
 * On success, delivery.refresh updates the player.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

final class ItemRedeemCommand {
  static void register(JarvisTranslator plugin, SharedGameApi api, NativeKitGrant delivery) {
    var running = new HashSet<UUID>();
    PluginCommand command = Objects.requireNonNull(plugin.getCommand("redeem"));
    command.setTabCompleter((sender, cmd, label, args) -> List.of());
    command.setExecutor((sender, cmd, label, args) -> {
      if (!(sender instanceof Player player)) {
        sender.sendMessage("Redeem an item gift from Minecraft.");
        return true;
      }
      // Returning false lets Bukkit show usage; the key must be "ITM-" plus exactly 32 lowercase
      // hex digits.
      if (args.length != 1 || !args[0].matches("ITM-[a-f0-9]{32}")) return false;
      UUID uuid = player.getUniqueId();
      if (!running.add(uuid)) {
        player.sendMessage("A redemption is already in progress.");
        return true;
      }
      var data = new JsonObject();
      data.addProperty("uuid", uuid.toString());
      data.addProperty("key", args[0]);
      Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
        boolean accepted;
        String message;
        try {
          JsonObject result = api.redeemItem(data);
          // A missing "ok" counts as refused, while a missing "message" throws and falls into the
          // catch.
          accepted = result.has("ok") && result.get("ok").getAsBoolean();
          message = result.get("message").getAsString();
        } catch (Exception failure) {
          accepted = false;
          message = "The gift register is unavailable. Retry the same key.";
        }
        final String feedback = message;
        final boolean refresh = accepted;
        // Back on the server thread because the HashSet and player lookups are not thread-safe.
        // The uuid is cleared even when the player has left, so the same key can be retried.
        Bukkit.getScheduler().runTask(plugin, () -> {
          running.remove(uuid);
          Player online = Bukkit.getPlayer(uuid);
          if (online == null) return;
          online.sendMessage(feedback);
          if (refresh) delivery.refresh(online);
        });
      });
      return true;
    });
  }
}
