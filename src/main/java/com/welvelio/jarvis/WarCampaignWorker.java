/*
 * Mirrors war campaign rosters read from the shared game API onto main-scoreboard teams, and
 * enforces combat rules for enrolled players. A poll off the server thread every 100 ticks first
 * sends journaled capture and participation requests, then reads the current war view and passes
 * it to the server thread. There, apply validates the view, replaces members and campaigns,
 * projects teams and resyncs objectives. Each player's previous team is recorded in war-teams.yml
 * before they are moved, so quit, startup and close can put them back; capture and participation
 * requests are journaled in war-captures.yml before being sent. Combat events ask WarCombatPolicy
 * for a decision per attacker and victim, and a separate timer delivers medal rewards through
 * another plugin's method called by reflection.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Projects explicit campaign leases onto native teams and combat rules. */
final class WarCampaignWorker implements Listener, AutoCloseable {
    /**
     * Scoreboard entry (the player's name when recorded) and the team it held before joining a war
     * team; an empty team string means it had none.
     */
    private record Original(String entry, String team) {}

    private final JavaPlugin plugin;
    private final SharedGameApi api;
    private final String server;
    /**
     * Per-player membership from the latest accepted view, replaced wholesale by apply and pruned
     * by the expiry timer once leases pass; the combat handlers read it.
     */
    private final Map<UUID, WarCombatPolicy.Member> members = new HashMap<>();
    /**
     * Deep copies of accepted campaign JSON keyed by campaign id; teamName, report, objective and
     * capture read sides, provinces and report data from here.
     */
    private final Map<UUID, JsonObject> campaigns = new HashMap<>();
    /**
     * Players currently placed on an owned team, with what to put back; persisted in the receipt
     * so a restart can still restore them.
     */
    private final Map<UUID, Original> originals = new HashMap<>();
    /**
     * Names of scoreboard teams this worker registered. Only these are emptied or unregistered,
     * and an existing team with a war name that is not listed here stops projection.
     */
    private final Set<String> ownedTeams = new HashSet<>();
    private final Path receipt;
    private final Scoreboard scoreboard;
    /**
     * Keeps refresh from running twice at once when the poll timer and event-triggered refreshes
     * overlap.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Path captureReceipt;
    /**
     * Journaled capture and participate requests keyed by event id; concurrent because refresh
     * reads it off the server thread while handlers add to it on the server thread.
     */
    private final Map<UUID, JsonObject> pendingCaptures = new ConcurrentHashMap<>();
    private final WarObjectives objectives;
    /**
     * "campaign:uuid" keys already reported this run; not persisted, so a restart reports pairs
     * again.
     */
    private final Set<String> participationSeen = new HashSet<>();
    private final BukkitTask poll;
    private final BukkitTask expiry;
    private final BukkitTask medalPoll;
    /**
     * Players with a medal read or delivery in flight, so the timer does not start a second one
     * for them before the first finishes.
     */
    private final Set<UUID> medalBusy = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    /**
     * Simple class name of the last warned exception, used to collapse repeats; apply clears it on
     * success.
     */
    private String lastFailure = "";

    WarCampaignWorker(JavaPlugin plugin, SharedGameApi api, String server) throws Exception {
        this.plugin = plugin;
        this.api = api;
        this.server = server;
        // The lobby is rejected before any file or scoreboard work.
        if (server.equals("lobby")) {
            throw new IllegalArgumentException("Lobby has no war teams");
        }
        this.scoreboard = Objects.requireNonNull(Bukkit.getScoreboardManager()).getMainScoreboard();
        this.receipt = plugin.getDataFolder().toPath().resolve("war-teams.yml");
        // Restoring from the receipt happens before listeners and timers start, so players left on
        // war teams by a previous run go back first.
        loadAndRestore();
        this.captureReceipt = plugin.getDataFolder().toPath().resolve("war-captures.yml");
        var journal = YamlConfiguration.loadConfiguration(captureReceipt.toFile());
        // Every journal line must belong to this server and be a capture or participate request;
        // one bad line fails construction instead of being skipped.
        for (String text : journal.getStringList("pending")) {
            var request = JsonParser.parseString(text).getAsJsonObject();
            if (!server.equals(request.get("server").getAsString())
                    || !Set.of("capture", "participate").contains(request.get("action").getAsString())) {
                throw new IllegalStateException("Invalid native capture journal");
            }
            pendingCaptures.put(UUID.fromString(request.get("eventId").getAsString()), request);
        }
        this.objectives = new WarObjectives(plugin, this, server);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Periods are in ticks: roster read every 100 ticks off the server thread, medal polling
        // first at 200 and then every 1200, lease expiry every 20 on the server thread.
        this.poll = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refresh, 100, 100);
        this.medalPoll = Bukkit.getScheduler().runTaskTimer(plugin, this::pollMedalRewards, 200, 1200);
        this.expiry = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            // Leases lapse locally even while reads fail. Teams are reprojected only if a member
            // was actually dropped, but objectives are resynced on every run of this timer.
            boolean changed = members.values().removeIf(m -> m.leaseUntil() <= now);
            campaigns.values().removeIf(c -> c.get("leaseUntil").getAsLong() <= now);
            try {
                if (changed) {
                    projectTeams();
                }
                refreshObjectives();
            } catch (Exception e) {
                warn(e);
            }
        }, 20, 20);
    }

    /**
     * For each online player not already in flight, reads owed medals off the server thread, then
     * applies them on the server thread through applyWarMedal(Player, UUID, int) found by
     * reflection on a plugin looked up by name. Each medal is acknowledged by key afterwards. If
     * the worker closed, the player left or the plugin is missing or disabled, nothing is applied
     * or acknowledged. medalBusy is released on every path: no medals, read failure, or the end of
     * the server-thread task.
     */
    private void pollMedalRewards() {
        if (closed) {
            return;
        }
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            UUID uuid = candidate.getUniqueId();
            // add returns false when the player is already in flight, so that player is skipped
            // this round.
            if (!medalBusy.add(uuid)) {
                continue;
            }
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    var read = new JsonObject();
                    read.addProperty("action", "medal-read");
                    read.addProperty("server", server);
                    read.addProperty("uuid", uuid.toString());
                    var rewards = api.wars(read);
                    if (!rewards.has("medals")) {
                        medalBusy.remove(uuid);
                        return;
                    }
                    var medals = rewards.getAsJsonArray("medals");
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            Player active = Bukkit.getPlayer(uuid);
                            Plugin core = Bukkit.getPluginManager().getPlugin("DuneCore");
                            if (closed || active == null || !active.isOnline() || core == null || !core.isEnabled()) {
                                return;
                            }
                            for (JsonElement value : medals) {
                                JsonObject medal = value.getAsJsonObject();
                                UUID key = UUID.fromString(medal.get("keyId").getAsString());
                                int xp = medal.get("xp").getAsInt();
                                // The acknowledgement for a medal is sent only after its invoke
                                // returns; an exception from one medal ends the loop, leaving
                                // later medals unapplied and unacknowledged.
                                core.getClass()
                                        .getMethod("applyWarMedal", Player.class, UUID.class, int.class)
                                        .invoke(core, active, key, xp);
                                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                    try {
                                        var ack = new JsonObject();
                                        ack.addProperty("action", "medal-ack");
                                        ack.addProperty("server", server);
                                        ack.addProperty("uuid", uuid.toString());
                                        ack.addProperty("keyId", key.toString());
                                        api.wars(ack);
                                    } catch (Exception e) {
                                        warn(e);
                                    }
                                });
                            }
                        } catch (Exception failure) {
                            warn(failure);
                        } finally {
                            medalBusy.remove(uuid);
                        }
                    });
                } catch (Exception failure) {
                    medalBusy.remove(uuid);
                    warn(failure);
                }
            });
        }
    }

    /**
     * Reads owned team names and saved originals from war-teams.yml, then restores every saved
     * player, because no memberships exist yet at startup. It drops owned teams left empty and
     * rewrites the receipt. A missing file loads as an empty configuration, so a first start just
     * writes an empty receipt.
     */
    private void loadAndRestore() throws Exception {
        var yaml = YamlConfiguration.loadConfiguration(receipt.toFile());
        ownedTeams.addAll(yaml.getStringList("teams"));
        var section = yaml.getConfigurationSection("players");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                originals.put(UUID.fromString(key), new Original(
                        section.getString(key + ".entry", ""), section.getString(key + ".team", "")));
            }
        }
        for (UUID id : List.copyOf(originals.keySet())) {
            restore(id);
        }
        removeEmptyTeams();
        save();
    }

    /**
     * Runs off the server thread: sends pending journal entries, reads the war view and schedules
     * apply on the server thread. busy is cleared in finally right after scheduling, before apply
     * has run. A failure in either step is only warned, so the previous members stay in force
     * until their leases expire.
     */
    private void refresh() {
        if (closed || !busy.compareAndSet(false, true)) {
            return;
        }
        try {
            flushCaptures();
            var payload = new JsonObject();
            payload.addProperty("action", "read");
            payload.addProperty("server", server);
            var response = api.wars(payload);
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    if (!closed) {
                        apply(response);
                    }
                } catch (Exception e) {
                    warn(e);
                }
            });
        } catch (Exception e) {
            warn(e);
        } finally {
            busy.set(false);
        }
    }

    /**
     * Logs only when the exception type changes. Three IOExceptions in a row give one warning; a
     * different type in between makes the next IOException log again.
     */
    private void warn(Exception e) {
        String failure = e.getClass().getSimpleName();
        if (!failure.equals(lastFailure)) {
            lastFailure = failure;
            plugin.getLogger().warning("War roster refresh pending; expiring leases retain ordinary protection ("
                    + failure + ")");
        }
    }

    /**
     * Validates the whole view before touching state, so any throw leaves members, campaigns and
     * teams as they were. The view needs observedAt within 60 s of the local clock and at most 500
     * campaigns. Each campaign needs a lease that is in the future, at most 46 s ahead and not
     * past endsAt, plus 2 or 3 sides and at least one province world. Rosters may hold at most 86
     * players, no player may appear twice, and no campaign id may repeat.
     */
    private void apply(JsonObject response) throws Exception {
        long now = System.currentTimeMillis();
        if (Math.abs(response.get("observedAt").getAsLong() - now) > 60_000L) {
            throw new IllegalStateException("Stale war view");
        }
        var campaignsJson = response.getAsJsonArray("campaigns");
        if (campaignsJson == null || campaignsJson.size() > 500) {
            throw new IllegalStateException("War view too large");
        }
        var next = new HashMap<UUID, WarCombatPolicy.Member>();
        var nextCampaigns = new HashMap<UUID, JsonObject>();
        for (JsonElement element : campaignsJson) {
            var campaign = element.getAsJsonObject();
            UUID id = UUID.fromString(campaign.get("id").getAsString());
            long lease = campaign.get("leaseUntil").getAsLong();
            // With now = 1,000,000, a lease of 1,046,000 passes and 1,046,001 fails.
            if (lease <= now || lease > now + 46_000L || lease > campaign.get("endsAt").getAsLong()) {
                throw new IllegalStateException("Invalid war lease");
            }
            // World UUIDs of the campaign's province home blocks, stored on each Member and passed
            // to the combat policy.
            var worlds = new HashSet<UUID>();
            for (JsonElement province : campaign.getAsJsonArray("provinces")) {
                worlds.add(UUID.fromString(province.getAsJsonObject().getAsJsonObject("homeBlock")
                        .get("worldUuid").getAsString()));
            }
            var teams = campaign.getAsJsonArray("teams");
            if (teams.size() < 2 || teams.size() > 3 || worlds.isEmpty()) {
                throw new IllegalStateException("Invalid war sides");
            }
            for (JsonElement teamElement : teams) {
                var team = teamElement.getAsJsonObject();
                String side = team.get("id").getAsString();
                var roster = team.getAsJsonArray("roster");
                if (roster.size() > 86) {
                    throw new IllegalStateException("War roster too large");
                }
                for (JsonElement memberElement : roster) {
                    UUID uuid = UUID.fromString(memberElement.getAsJsonObject().get("uuid").getAsString());
                    // The check spans all campaigns and sides, so a player listed twice anywhere
                    // rejects the whole view.
                    if (next.putIfAbsent(uuid, new WarCombatPolicy.Member(id, side, lease, worlds)) != null) {
                        throw new IllegalStateException("Ambiguous war membership");
                    }
                }
            }
            // Stored as a deep copy, so later changes to the response object do not reach the
            // stored view.
            if (nextCampaigns.putIfAbsent(id, campaign.deepCopy()) != null) {
                throw new IllegalStateException("Duplicate campaign");
            }
        }
        // The maps are swapped only after every campaign passed validation.
        members.clear();
        members.putAll(next);
        campaigns.clear();
        campaigns.putAll(nextCampaigns);
        projectTeams();
        refreshObjectives();
        lastFailure = "";
    }

    /**
     * Builds "jw_" plus the first 12 hex digits of the campaign id without hyphens, plus the
     * side's position in the teams array. For campaign 1234abcd-5678-90ef-… and a side at index 1,
     * this gives jw_1234abcd56781. apply allows at most 3 sides, so the suffix is 0 to 2, which
     * projectTeams reads back as a colour index. Throws if the side is not in the campaign.
     */
    private String teamName(WarCombatPolicy.Member member) {
        var teams = campaigns.get(member.campaign()).getAsJsonArray("teams");
        for (int index = 0; index < teams.size(); index++) {
            if (teams.get(index).getAsJsonObject().get("id").getAsString().equals(member.side())) {
                return "jw_" + member.campaign().toString().replace("-", "").substring(0, 12) + index;
            }
        }
        throw new IllegalStateException("Unknown war side");
    }

    /**
     * First restores anyone in originals who is no longer a member or is offline. Then, for each
     * online member, it makes sure the war team exists, records their original team once and adds
     * them. Ends by dropping empty owned teams and saving the receipt. A throw part way through
     * leaves the later players unprojected until the next call.
     */
    private void projectTeams() throws Exception {
        for (UUID id : List.copyOf(originals.keySet())) {
            if (!members.containsKey(id) || Bukkit.getPlayer(id) == null) {
                restore(id);
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            var member = members.get(player.getUniqueId());
            if (member == null) {
                continue;
            }
            String teamName = teamName(member);
            var team = scoreboard.getTeam(teamName);
            // A team with this name that this worker did not register means a name clash;
            // projection stops instead of taking it over.
            if (team != null && !ownedTeams.contains(teamName)) {
                throw new IllegalStateException("War team is unmanaged");
            }
            if (team == null) {
                // The name is saved as owned before the team is registered, so a crash right after
                // registering still leaves it listed for startup cleanup.
                ownedTeams.add(teamName);
                save();
                team = scoreboard.registerNewTeam(teamName);
                team.setAllowFriendlyFire(false);
                team.setCanSeeFriendlyInvisibles(true);
                // Suffix 0, 1 or 2 selects blue, red or green.
                int index = Character.digit(teamName.charAt(teamName.length() - 1), 10);
                team.setColor(new ChatColor[] {ChatColor.BLUE, ChatColor.RED, ChatColor.GREEN}[index]);
            }
            var currentTeam = scoreboard.getEntryTeam(player.getName());
            // The original is recorded only the first time. A player already on an owned team
            // without a receipt entry would have a war team recorded as original, so projection
            // stops instead.
            if (!originals.containsKey(player.getUniqueId())) {
                if (currentTeam != null && ownedTeams.contains(currentTeam.getName())) {
                    throw new IllegalStateException("Missing original team receipt");
                }
                originals.put(player.getUniqueId(), new Original(
                        player.getName(), currentTeam == null ? "" : currentTeam.getName()));
                save();
            }
            var original = originals.get(player.getUniqueId());
            // A player who has since moved to another team that is neither owned nor their
            // recorded one is left there. Otherwise addEntry moves them onto the war team, taking
            // them off their current team.
            if (currentTeam != null && !ownedTeams.contains(currentTeam.getName())
                    && !currentTeam.getName().equals(original.team())) {
                continue;
            }
            team.addEntry(player.getName());
        }
        removeEmptyTeams();
        save();
    }

    /**
     * Removes the receipt entry. Only if the recorded name currently sits on an owned team does it
     * take that name off and put it back on its recorded team, provided that team still exists and
     * is not owned. Names that moved elsewhere are left alone. Does not save; callers do.
     */
    private void restore(UUID id) {
        var original = originals.remove(id);
        if (original == null) {
            return;
        }
        var current = scoreboard.getEntryTeam(original.entry());
        if (current != null && ownedTeams.contains(current.getName())) {
            current.removeEntry(original.entry());
            if (!original.team().isEmpty()) {
                var previous = scoreboard.getTeam(original.team());
                if (previous != null && !ownedTeams.contains(previous.getName())) {
                    previous.addEntry(original.entry());
                }
            }
        }
    }

    /**
     * Iterates over a copy because ownedTeams shrinks inside the loop; names whose team no longer
     * exists are forgotten as well.
     */
    private void removeEmptyTeams() {
        for (String name : List.copyOf(ownedTeams)) {
            var team = scoreboard.getTeam(name);
            if (team == null || team.getEntries().isEmpty()) {
                if (team != null) {
                    team.unregister();
                }
                ownedTeams.remove(name);
            }
        }
    }

    /**
     * Writes sorted team names and every original. It skips the write when the text matches the
     * file on disk, and otherwise writes a temporary file and moves it atomically, so a crash
     * leaves either the old or the new receipt.
     */
    private void save() throws Exception {
        var yaml = new YamlConfiguration();
        yaml.set("teams", ownedTeams.stream().sorted().toList());
        for (var entry : originals.entrySet()) {
            String key = "players." + entry.getKey();
            yaml.set(key + ".entry", entry.getValue().entry());
            yaml.set(key + ".team", entry.getValue().team());
        }
        String text = yaml.saveToString();
        if (Files.exists(receipt) && Files.readString(receipt).equals(text)) {
            return;
        }
        Files.createDirectories(receipt.getParent());
        var temporary = receipt.resolveSibling("war-teams.yml.tmp");
        Files.writeString(temporary, text);
        Files.move(temporary, receipt, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Resolves the player responsible for a damager: the player itself, a projectile's player
     * shooter, a tamed animal's owner, or the player who lit primed TNT. Anything else gives null,
     * leaving the event to other rules.
     */
    private static UUID attacker(Entity entity) {
        if (entity instanceof Player player) {
            return player.getUniqueId();
        }
        if (entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return player.getUniqueId();
        }
        if (entity instanceof Tameable tameable && tameable.getOwner() != null) {
            return tameable.getOwner().getUniqueId();
        }
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player player) {
            return player.getUniqueId();
        }
        return null;
    }

    /**
     * Runs at HIGHEST even on cancelled events, so the policy overrides lower-priority handlers:
     * DENY cancels, ALLOW un-cancels, and DEFAULT leaves the event as it is.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void damage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        UUID attacker = attacker(event.getDamager());
        if (attacker == null) {
            return;
        }
        var decision = WarCombatPolicy.decide(members, attacker, victim.getUniqueId(),
                victim.getWorld().getUID(), System.currentTimeMillis());
        if (decision != WarCombatPolicy.Decision.DEFAULT) {
            event.setCancelled(decision == WarCombatPolicy.Decision.DENY);
        }
    }

    /**
     * Runs at MONITOR and skips cancelled events, so only hits the policy ALLOWs that actually
     * deal damage are reported.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void participation(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim) || event.getFinalDamage() <= 0D) {
            return;
        }
        UUID attackerId = attacker(event.getDamager());
        if (attackerId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        UUID world = victim.getWorld().getUID();
        var decision = WarCombatPolicy.decide(members, attackerId, victim.getUniqueId(), world, now);
        if (decision != WarCombatPolicy.Decision.ALLOW) {
            return;
        }
        var attacker = members.get(attackerId);
        if (attacker == null) {
            return;
        }
        // Keys are scoped per campaign, and a hit is reported when either player is unseen. A hits
        // B is reported; A hits B again is skipped; A then hits C is reported because C is new.
        String attackerKey = attacker.campaign() + ":" + attackerId;
        String victimKey = attacker.campaign() + ":" + victim.getUniqueId();
        if (participationSeen.contains(attackerKey) && participationSeen.contains(victimKey)) {
            return;
        }
        var request = new JsonObject();
        var eventId = UUID.randomUUID();
        request.addProperty("action", "participate");
        request.addProperty("server", server);
        request.addProperty("campaignId", attacker.campaign().toString());
        request.addProperty("eventId", eventId.toString());
        request.addProperty("uuid", attackerId.toString());
        request.addProperty("opponentUuid", victim.getUniqueId().toString());
        request.addProperty("worldUuid", world.toString());
        // Keys are marked seen only after the journal write succeeds. On failure the request is
        // dropped, and a later hit between the same players reports again.
        pendingCaptures.put(eventId, request);
        try {
            saveCaptures();
            participationSeen.add(attackerKey);
            participationSeen.add(victimKey);
        } catch (Exception failure) {
            pendingCaptures.remove(eventId);
            warn(failure);
            return;
        }
        // Triggers a flush right away; if a refresh is already running, busy makes this one return
        // and the next poll sends it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refresh);
    }

    /**
     * Applies the same override as damage to being set on fire.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void fire(EntityCombustByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        UUID attacker = attacker(event.getCombuster());
        if (attacker == null) {
            return;
        }
        var decision = WarCombatPolicy.decide(members, attacker, victim.getUniqueId(),
                victim.getWorld().getUID(), System.currentTimeMillis());
        if (decision != WarCombatPolicy.Decision.DEFAULT) {
            event.setCancelled(decision == WarCombatPolicy.Decision.DENY);
        }
    }

    /**
     * Matches effect types by key path. A single listed effect makes the whole potion harmful,
     * even when it is mixed with helpful ones.
     */
    private static boolean harmful(Collection<PotionEffect> effects) {
        return effects.stream().anyMatch(effect -> switch (effect.getType().getKey().getKey()) {
            case "instant_damage", "poison", "wither", "slowness", "weakness", "blindness",
                    "nausea", "levitation", "mining_fatigue", "darkness" -> true;
            default -> false;
        });
    }

    /**
     * Acts only on harmful potions thrown by a player: each affected player the policy DENYs gets
     * intensity 0, and the others keep theirs.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void splash(PotionSplashEvent event) {
        UUID attacker = attacker(event.getPotion());
        if (attacker == null || !harmful(event.getPotion().getEffects())) {
            return;
        }
        for (LivingEntity entity : event.getAffectedEntities()) {
            if (entity instanceof Player player && WarCombatPolicy.decide(members, attacker,
                    player.getUniqueId(), player.getWorld().getUID(),
                    System.currentTimeMillis()) == WarCombatPolicy.Decision.DENY) {
                event.setIntensity(player, 0D);
            }
        }
    }

    /**
     * Combines the cloud's custom effects with its base potion type's effects, then removes denied
     * players from this application only.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void cloud(AreaEffectCloudApplyEvent event) {
        if (!(event.getEntity().getSource() instanceof Player attacker)) {
            return;
        }
        var effects = new ArrayList<>(event.getEntity().getCustomEffects());
        var base = event.getEntity().getBasePotionType();
        if (base != null) {
            effects.addAll(base.getPotionEffects());
        }
        if (!harmful(effects)) {
            return;
        }
        event.getAffectedEntities().removeIf(entity -> entity instanceof Player player
                && WarCombatPolicy.decide(members, attacker.getUniqueId(), player.getUniqueId(),
                player.getWorld().getUID(), System.currentTimeMillis())
                == WarCombatPolicy.Decision.DENY);
    }

    /**
     * Reprojects all online players, so a joining member gets their team without waiting for the
     * next read.
     */
    @EventHandler
    public void joined(PlayerJoinEvent event) {
        try {
            projectTeams();
        } catch (Exception e) {
            warn(e);
        }
    }

    /**
     * Restores the leaving player's team and saves at once, so the receipt drops them straight
     * away.
     */
    @EventHandler
    public void left(PlayerQuitEvent event) {
        restore(event.getPlayer().getUniqueId());
        try {
            save();
        } catch (Exception e) {
            warn(e);
        }
    }

    /**
     * Returns the campaign's report object in a one-element array for a player with an unexpired
     * lease, and an empty array otherwise; "ok" is true in both cases. The copy keeps callers from
     * altering the stored view.
     */
    JsonObject report(UUID player) {
        var result = new JsonObject();
        result.addProperty("ok", true);
        var array = new JsonArray();
        var member = members.get(player);
        if (member != null && member.leaseUntil() > System.currentTimeMillis()) {
            var campaign = campaigns.get(member.campaign());
            if (campaign != null) {
                array.add(campaign.getAsJsonObject("report").deepCopy());
            }
        }
        result.add("campaigns", array);
        return result;
    }

    void refreshObjectives() {
        if (!closed) {
            objectives.sync(campaigns.values());
        }
    }

    /**
     * Describes a province on this server for the capture screen. Returns null when the campaign
     * is unknown or expired, when no matching province is on this server, or, with a message, when
     * the player's own side owns it. canCapture is true only for a player whose unexpired lease is
     * in this campaign. owner stays "Opposing side" unless the report names the owning side.
     */
    JsonObject objective(Player player, UUID campaign, UUID province) {
        var view = campaigns.get(campaign);
        if (view == null || view.get("leaseUntil").getAsLong() <= System.currentTimeMillis()) {
            return null;
        }
        for (JsonElement value : view.getAsJsonArray("provinces")) {
            var target = value.getAsJsonObject();
            if (province.toString().equals(target.get("id").getAsString())
                    && server.equals(target.get("server").getAsString())) {
                var membership = members.get(player.getUniqueId());
                boolean enrolled = membership != null && membership.campaign().equals(campaign)
                        && membership.leaseUntil() > System.currentTimeMillis();
                if (enrolled && membership.side().equals(target.get("ownerSideId").getAsString())) {
                    player.sendMessage("Your side's Home Block deed is secured.");
                    return null;
                }
                var result = new JsonObject();
                result.addProperty("name", target.get("name").getAsString());
                result.addProperty("canCapture", enrolled);
                result.addProperty("owner", "Opposing side");
                for (JsonElement side : view.getAsJsonObject("report").getAsJsonArray("teams")) {
                    if (side.getAsJsonObject().get("id").getAsString()
                            .equals(target.get("ownerSideId").getAsString())) {
                        result.addProperty("owner", side.getAsJsonObject().get("name").getAsString());
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Must start on the server thread. Enrollment comes from objective; then the player must be in
     * the home block's world within 6 blocks of its position. The request is journaled with the
     * claim revision, the report revision and the player's position before the refresh is
     * triggered.
     */
    void capture(Player player, UUID campaign, UUID province) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Capture must begin on the server thread");
        }
        // At most one capture per player may wait in the journal; participate entries do not
        // count.
        if (pendingCaptures.values().stream().anyMatch(request -> "capture".equals(request.get("action").getAsString())
                && player.getUniqueId().toString().equals(request.get("uuid").getAsString()))) {
            player.sendMessage("Your previous capture receipt is still being verified.");
            return;
        }
        var target = objective(player, campaign, province);
        if (target == null || !target.get("canCapture").getAsBoolean()) {
            player.sendMessage("An opposing declared war roster is required.");
            return;
        }
        var view = campaigns.get(campaign);
        for (JsonElement value : view.getAsJsonArray("provinces")) {
            var candidate = value.getAsJsonObject();
            if (!province.toString().equals(candidate.get("id").getAsString())) {
                continue;
            }
            var block = candidate.getAsJsonObject("homeBlock");
            var position = block.getAsJsonObject("position");
            var location = player.getLocation();
            // Distance is in three dimensions. With the home block at (0,64,0), standing at
            // (3,64,4) is 5 blocks and passes; standing at (6,64,4) is about 7.2 and is refused.
            if (!location.getWorld().getUID().toString().equals(block.get("worldUuid").getAsString())
                    || location.distance(new Location(location.getWorld(), position.get("x").getAsDouble(),
                    position.get("y").getAsDouble(), position.get("z").getAsDouble())) > 6D) {
                player.sendMessage("Return to this registered Home Block deed.");
                return;
            }
            var request = new JsonObject();
            var eventId = UUID.randomUUID();
            request.addProperty("action", "capture");
            request.addProperty("server", server);
            request.addProperty("campaignId", campaign.toString());
            request.addProperty("eventId", eventId.toString());
            request.addProperty("uuid", player.getUniqueId().toString());
            request.addProperty("provinceId", province.toString());
            request.addProperty("claimRevision", candidate.get("claimRevision").getAsInt());
            request.addProperty("expectedRevision", view.getAsJsonObject("report").get("revision").getAsInt());
            request.addProperty("worldUuid", location.getWorld().getUID().toString());
            var point = new JsonObject();
            point.addProperty("x", location.getX());
            point.addProperty("y", location.getY());
            point.addProperty("z", location.getZ());
            request.add("position", point);
            // The journal is saved before the player is told anything; if saving fails, the
            // request is dropped and nothing is sent.
            pendingCaptures.put(eventId, request);
            try {
                saveCaptures();
            } catch (Exception failure) {
                pendingCaptures.remove(eventId);
                player.sendMessage("The native receipt could not be saved. Nothing was captured.");
                warn(failure);
                return;
            }
            player.closeInventory();
            player.sendMessage("JARVIS is verifying this Home Block capture.");
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refresh);
            return;
        }
    }

    /**
     * Sends up to 32 entries per refresh from a snapshot, off the server thread. Each answered
     * entry is removed on the server thread only if it still maps to the same request, then the
     * journal is rewritten and a capturing player gets the rejection message or a confirmation. A
     * send that throws ends the loop, leaving that entry and later ones for the next refresh, and
     * also skips the read in refresh.
     */
    private void flushCaptures() throws Exception {
        for (var entry : List.copyOf(pendingCaptures.entrySet()).stream().limit(32).toList()) {
            if (closed) {
                return;
            }
            var response = api.wars(entry.getValue());
            boolean rejected = response.has("rejectedStatus");
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (closed) {
                    return;
                }
                pendingCaptures.remove(entry.getKey(), entry.getValue());
                try {
                    saveCaptures();
                } catch (Exception failure) {
                    warn(failure);
                }
                var player = Bukkit.getPlayer(UUID.fromString(entry.getValue().get("uuid").getAsString()));
                if (player != null && "capture".equals(entry.getValue().get("action").getAsString())) {
                    player.sendMessage(rejected ? response.get("message").getAsString()
                            : "Home Block capture verified. Your campaign map will refresh.");
                }
            });
        }
    }

    /**
     * Writes the requests as JSON strings sorted by event id, always rewriting the file through a
     * temporary file and an atomic move. An empty journal writes an empty list, which the
     * constructor reads back as nothing to replay.
     */
    private void saveCaptures() throws Exception {
        var yaml = new YamlConfiguration();
        yaml.set("pending", pendingCaptures.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getValue().toString()).toList());
        String text = yaml.saveToString();
        Files.createDirectories(captureReceipt.getParent());
        Path temporary = captureReceipt.resolveSibling("war-captures.yml.tmp");
        Files.writeString(temporary, text);
        Files.move(temporary, captureReceipt, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * closed is set first so in-flight tasks stop touching state. Clearing members before the
     * restores means every recorded player goes back to their original team. Both files are then
     * saved, with failures only warned, and listeners are unregistered last.
     */
    @Override
    public void close() {
        closed = true;
        poll.cancel();
        expiry.cancel();
        medalPoll.cancel();
        objectives.close();
        members.clear();
        campaigns.clear();
        for (UUID id : List.copyOf(originals.keySet())) {
            restore(id);
        }
        removeEmptyTeams();
        try {
            save();
            saveCaptures();
        } catch (Exception e) {
            warn(e);
        }
        HandlerList.unregisterAll(this);
    }
}
