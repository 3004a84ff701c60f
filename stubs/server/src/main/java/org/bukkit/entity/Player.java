// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import com.destroystokyo.paper.profile.PlayerProfile;

import standin.StandInServer;
import standin.Worlds;

/**
 * An online player, made by the host at join and placed in its world. Everything sent to it is
 * printed and kept in messages(); plug-in messages are kept in pluginMessages().
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> pluginMessages = new CopyOnWriteArrayList<>();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private volatile boolean op;

    public Player(String name, UUID id, Location at) {
        super(EntityType.PLAYER, id, at);
        this.name = name;
        op = Worlds.known(id, name);
        at.getWorld().add(this);
    }

    @Override public String getName() { return name; }

    /** Online while the host lists this very object. */
    public boolean isOnline() { return Bukkit.getServer() != null && Bukkit.getPlayer(getUniqueId()) == this; }
    @Override public boolean isValid() { return isOnline() && super.isValid(); }

    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; Worlds.op(name, op); }

    /** Stand-in: gives the player a permission node. */
    public void grant(String node) { granted.add(node); }

    /** A granted node, else the plug-in's default for it ("op" when it declares none). */
    @Override public boolean hasPermission(String node) {
        if (granted.contains(node)) return true;
        String fallback = StandInServer.permissionDefault(node);
        if (fallback == null) return op;
        return switch (fallback.toLowerCase()) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    @Override public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    /** Stand-in: every text sent to the player, newest last. */
    public List<String> messages() { return messages; }

    /** Stand-in: every plug-in message sent through the player as "channel content", newest last. */
    public List<String> pluginMessages() { return pluginMessages; }

    public void kick(Component reason) { StandInServer.current().quit(this, PlainTextComponentSerializer.plainText().serialize(reason)); }

    public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }

    /** The channel must be registered for the plug-in, as on a real server. */
    public void sendPluginMessage(Plugin plugin, String channel, byte[] message) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(plugin, channel))
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " is not registered to send on " + channel);
        String text = readable(message);
        pluginMessages.add(channel + " " + text);
        System.out.println("[plugin message " + name + " " + channel + "] " + text);
    }

    /** BungeeCord messages are writeUTF strings; they are shown space-separated, other bytes as UTF-8. */
    private static String readable(byte[] message) {
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) parts.add(in.readUTF());
            return String.join(" ", parts);
        } catch (IOException notUtf) {
            return new String(message, StandardCharsets.UTF_8);
        }
    }

    public PlayerProfile getPlayerProfile() { return new PlayerProfile(getUniqueId(), name); }

    @Override public String toString() { return "Player{" + name + "}"; }
}
