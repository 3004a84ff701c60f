/*
 * Registers the pay command, which sends a bank transfer to the shared game API on an async task
 * and reports the API's message back to the player. Per player, running blocks a second command
 * while a request is in flight, and unresolved remembers a payment whose outcome is not yet known.
 * After a failure only an exact repeat of that payment is accepted, and it is resent with the same
 * request id instead of a new one.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class BankPayCommand {
    private record Payment(String target, String amount, String description, UUID reference) {
        /**
         * Target ignores case while amount and description must match exactly, so /pay Bob 5 rent
         * matches /pay bob 5 rent but not /pay bob 5.0 rent.
         */
        boolean matches(String otherTarget, String otherAmount, String otherDescription) {
            return target.equalsIgnoreCase(otherTarget) && amount.equals(otherAmount)
                    && description.equals(otherDescription);
        }

        JsonObject input(UUID uuid) {
            JsonObject input = new JsonObject();
            input.addProperty("uuid", uuid.toString());
            input.addProperty("target", target);
            input.addProperty("amount", amount);
            // The free-text description travels as the reference field, while the payment's own
            // UUID goes out as requestId.
            input.addProperty("reference", description);
            input.addProperty("requestId", reference.toString());
            return input;
        }
    }

    static void register(JarvisTranslator plugin, SharedGameApi api) {
        // Both collections are read and changed only on the main thread, in the executor and in
        // tasks scheduled back with runTask; the async task does not touch them.
        var unresolved = new HashMap<UUID, Payment>();
        var running = new HashSet<UUID>();
        Objects.requireNonNull(plugin.getCommand("pay")).setExecutor((sender, command, label, args) -> {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Use this command as a player.");
                return true;
            }
            // Returning false on fewer than three arguments makes Bukkit show the command's usage.
            if (args.length < 3) return false;
            // Everything after target and amount forms the description, rejoined with single
            // spaces.
            String description = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            UUID uuid = player.getUniqueId();
            Payment previous = unresolved.get(uuid);
            if (running.contains(uuid) || previous != null && !previous.matches(args[0], args[1], description)) {
                player.sendMessage("Wait for the current payment or repeat its exact command to check it.");
                return true;
            }
            // Reusing the stored payment keeps its request id the same across retries.
            var payment = previous != null ? previous
                    : new Payment(args[0], args[1], description, UUID.randomUUID());
            unresolved.put(uuid, payment);
            running.add(uuid);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // A reply without a message field makes get return null and the call throw,
                    // which lands in the failure branch.
                    String message = api.bankTransfer(payment.input(uuid)).get("message").getAsString();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        running.remove(uuid);
                        // Only a reply clears unresolved; the failure branch keeps it so the
                        // player must repeat the same command to check the outcome.
                        unresolved.remove(uuid);
                        Player online = Bukkit.getPlayer(uuid);
                        if (online != null) online.sendMessage(message);
                    });
                } catch (Exception error) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        running.remove(uuid);
                        Player online = Bukkit.getPlayer(uuid);
                        if (online != null) online.sendMessage("Payment unconfirmed. Repeat the same command to check reference "
                                + payment.reference() + ".");
                    });
                }
            });
            return true;
        });
    }
}
