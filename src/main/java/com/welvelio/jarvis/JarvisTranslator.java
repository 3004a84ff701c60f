/*
 * Plugin entry point that builds the server's collaborators in onEnable and then works as a
 * facade, passing calls from other code to those collaborators or to the shared website API.
 * Requests to the API are deep copies of the caller's JSON stamped with the player's UUID and
 * often this server's key, and several methods reject input that already carries those fields so
 * identity always comes from the server side. Many methods demand the server thread and throw
 * otherwise; organisationAction makes its network call off that thread and returns to it to act on
 * the result. Fields stay null until onEnable assigns them, and onDisable closes whichever workers
 * exist.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin is also its own event listener; onEnable registers it so the two HIGHEST-priority
 * handlers below receive broadcasts and player commands.
 */
public final class JarvisTranslator extends JavaPlugin implements Listener {

    /**
     * Caller-supplied uuid or server fields are refused rather than overwritten, so a muster can
     * only name the given player and this server; the deep copy leaves the caller's object
     * untouched.
     */
    public JsonObject requestWarMuster(UUID player, JsonObject input) throws Exception {
        if (input.has("uuid") || input.has("server")) throw new IllegalArgumentException("War muster identity is server-owned");
        JsonObject q = input.deepCopy();
        q.addProperty("uuid", player.toString()); q.addProperty("server", serverKey);
        return api.warMuster(q);
    }

    public JsonObject warReport(UUID player) {
        // The campaign report is read from worker state, so callers must already be on the server
        // thread.
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Read war reports on the server thread");
        // warCampaigns stays null on the lobby or when its constructor failed; the fallback is
        // then {"ok":true,"campaigns":[]}, an empty success rather than an error.
        if (warCampaigns != null) return warCampaigns.report(player);
        JsonObject result = new JsonObject();
        result.addProperty("ok", true);
        result.add("campaigns", new JsonArray());
        return result;
    }

    public JsonObject refitSnapshot(Player player) { return refits.snapshot(player); }

    public boolean refitEquipment(Player player, JsonObject permission) throws Exception {
        return refits.execute(player, permission);
    }

    public UUID starterNpc(Player player) { return starterKit.nearby(player); }

    public UUID questCharacterNpc(Player player, String role) {
        return starterKit.questCharacter(player, role);
    }

    public JsonObject requestPoliticalDecisions(UUID player, JsonObject input) throws Exception {
        // Unlike the muster and spice requests, an existing uuid is not refused: Gson's
        // addProperty replaces it with the given player, and no server key is added.
        JsonObject request = input.deepCopy();
        request.addProperty("uuid", player.toString());
        return api.decisions(request);
    }

    public void starterKit(Player player, JsonObject permit) throws Exception {
        starterKit.execute(player, permit);
    }

    public void husbandryTurnin(Player player, JsonObject permit) throws Exception {
        starterKit.meatTurnin(player, permit);
    }

    public void polSupplyTurnin(Player player, JsonObject permit) throws Exception {
        starterKit.supplyTurnin(player, permit);
    }

    public void polCargo(Player player, JsonObject permit) throws Exception {
        starterKit.cargo(player, permit);
    }

    public UUID refinerNpc(Player player) { return spiceRefiner.nearby(player); }

    public void refineSpice(Player player, JsonObject permit) throws Exception {
        spiceRefiner.execute(player, permit);
    }

    /**
     * Returns whatever spiceBlocks produces for the raw stack; no thread check is made here.
     */
    public org.bukkit.inventory.ItemStack compressedSpice(org.bukkit.inventory.ItemStack raw) {
        return spiceBlocks.compress(raw);
    }

    public void markCreatedItem(org.bukkit.inventory.ItemStack item) {
        // Origin marking comes before the metadata stamp, so the stamp is applied to an item
        // already registered as created on this server.
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Create items on the server thread");
        ItemOrigin.created(item);
        itemMetadata.stamp(item);
    }

    public int spiceCount(Player p) { return exchangeInventory.spiceCount(p); }
    /**
     * Same count as the overload above but narrowed by a channel string that is passed through
     * unchanged.
     */
    public int spiceCount(Player p, String channel) { return exchangeInventory.spiceCount(p, channel); }

    public void sellSpice(Player p, JsonObject permit) throws Exception {
        exchangeInventory.sellSpice(p, permit);
    }

    public java.util.List<UUID> spiceReceipts(Player p) throws Exception {
        return exchangeInventory.spiceReceipts(p);
    }

    public JsonObject requestSpice(UUID player, JsonObject input) throws Exception {
        // The server key must be exactly "arrakis"; the same message is also used when the input
        // carries its own uuid or server field.
        if (!serverKey.equals("arrakis") || input.has("uuid") || input.has("server")) throw new IllegalArgumentException("Spice sales are available on Arrakis only.");
        JsonObject q = input.deepCopy(); q.addProperty("uuid", player.toString()); q.addProperty("server", serverKey);
        return api.spice(q);
    }

    public void recoverPaidFlight(Player player) {
        try {
            // Each paid flight receipt is handed to the quest observations in order. An exception
            // stops the loop at that receipt and is only logged, so callers such as
            // exchangeDeliver never see it.
            for (ExchangeInventory.PaidFlight receipt : exchangeInventory.paidFlightReceipts(player)) questObservations.paidElytra(player, receipt);
        } catch (Exception failure) { getLogger().warning("Paid flight receipts remain available for retry."); }
    }

    public void refreshKits(Player player) {
        // Throws both off the server thread and for a player who has logged out, before any kit
        // work starts.
        if (!Bukkit.isPrimaryThread() || !player.isOnline()) throw new IllegalStateException("Player unavailable");
        kitGrants.refresh(player);
    }

    public void houseMentorIntroduction(Player player, String role) {
        // Only these five mentor roles are accepted; any other value throws before an NPC is
        // resolved or an observation is recorded.
        if (!java.util.Set.of("thufir_hawat", "piter_de_vries", "hasimir_fenring", "roma_atani", "stilgar").contains(role)) throw new IllegalArgumentException("Unknown House Mentat");
        // The returned NPC id is discarded; the call runs before the introduction is recorded.
        starterKit.questCharacter(player, role);
        questObservations.houseMentorIntroduction(player, role);
    }

    public void smugglerIntroduction(Player player) { spiceRefiner.introduce(player); }

    public void recordSmugglerDelivery(Player player, UUID eventId, String commodity, int amount, int distance, boolean opposed, UUID source, UUID destination, long startedAt) {
        questObservations.smugglerDelivery(player, eventId, commodity, amount, distance, opposed, source, destination, startedAt);
    }

    public void recordBountyActivity(Player player, String kind, UUID source, long occurredAt) {
        questObservations.bounty(player, kind, source, occurredAt);
    }

    public void recordFaunaActivity(Player player, String species, String action, org.bukkit.entity.LivingEntity animal) {
        // The config flag defaults to false, so fauna activity is dropped unless the key is
        // present and set to true.
        if (getConfig().getBoolean("fauna-quest-observations-enabled", false)) questObservations.fauna(player, species, action, animal);
    }

    public boolean recordHusbandryActivity(Player player, String kind, UUID source, int quantity) {
        return questObservations.husbandry(player, kind, source, quantity);
    }

    public void citizenIntroduction(Player player) { questObservations.introduce(player); }

    public JsonObject requestExchange(UUID player, JsonObject input) throws Exception {
        // Refuses the call while the plugin is disabled, for null arguments, or when the caller
        // tries to supply its own uuid.
        if (!isEnabled() || player == null || input == null || input.has("uuid")) throw new IllegalArgumentException("Invalid Exchange request");
        JsonObject request = input.deepCopy();
        request.addProperty("uuid", player.toString());
        JsonObject response = api.exchange(request);
        // A response carrying rejectedStatus is returned without the identity and schema checks
        // below.
        if (response.has("rejectedStatus")) return response;
        // Otherwise the reply must echo this player's UUID and schema version 1; any other value
        // throws instead of returning.
        if (!player.toString().equals(response.get("playerUuid").getAsString()) || response.get("schema").getAsInt() != 1) throw new IllegalStateException("Invalid Exchange response");
        return response;
    }

    public org.bukkit.inventory.ItemStack exchangeIcon(JsonObject row) { return exchangeInventory.icon(row); }

    public long exchangePublish(Player p, JsonObject permit, UUID request, org.bukkit.inventory.ItemStack expected, int slot, int amount, long price) throws Exception {
        // The server key is appended so published listings are tied to this server.
        return exchangeInventory.publish(p, permit, request, expected, slot, amount, price, serverKey);
    }

    public int exchangeCancel(Player p, JsonObject permit, UUID request, long id) throws Exception {
        return exchangeInventory.cancel(p, permit, request, id);
    }

    public int exchangeDeliver(Player p) throws Exception {
        int delivered = exchangeInventory.deliver(p);
        // Paid flight recovery runs after delivery and catches its own failures, so the delivered
        // count is returned even when recovery fails.
        recoverPaidFlight(p);
        return delivered;
    }

    public JsonObject requestGuild(UUID player, JsonObject input) throws Exception {
        // The UUID and source world are set by the server, never by the caller.
        if (input.has("uuid") || input.has("sourceWorld")) {
            throw new IllegalArgumentException("Guild identity and source are server-owned");
        }
        JsonObject q = input.deepCopy();
        q.addProperty("uuid", player.toString());
        // The input must carry an action string. Only these five quote, board and return actions
        // get a source world.
        if (java.util.Set.of(
                "quote", "board", "smuggler_quote",
                "smuggler_board", "smuggler_return"
        ).contains(q.get("action").getAsString())) {
            // The source world is the server key with dashes changed to underscores; for example
            // "deep-desert" becomes "deep_desert".
            q.addProperty("sourceWorld", serverKey.replace('-', '_'));
        }
        return api.guild(q);
    }

    public void returnGuild(Player player) { guildTransport.returnToGuild(player); }

    public void dispatchGuild(Player player, JsonObject ticket) throws Exception {
        guildTransport.dispatch(player, ticket);
    }

    public void returnSmuggler(Player player) {
        // The smuggler NPC is resolved before the guild return, which is called with its extra
        // true flag.
        starterKit.questCharacter(player, "esmar_tuek");
        guildTransport.returnToGuild(player, true);
    }

    public String requestHome(UUID player, String input) throws Exception {
        // Input is raw JSON text capped at 1024 characters; null, over-long input or a disabled
        // plugin all throw.
        if (!isEnabled() || input == null || input.length() > 1024) throw new IllegalStateException("Home bridge unavailable");
        // getAsJsonObject throws when the text parses to an array or primitive, so only a JSON
        // object gets past this point.
        JsonObject q = JsonParser.parseString(input).getAsJsonObject();
        if (q.has("uuid") || q.has("server")) throw new IllegalArgumentException("Home identity is server-owned");
        q.addProperty("uuid", player.toString()); q.addProperty("server", serverKey);
        // The API reply is serialised back to a JSON string for the caller.
        return api.home(q).toString();
    }

    /**
     * Client for the shared website API, built from the bridge file in onEnable and closed last in
     * onDisable.
     */
    private SharedGameApi api;
    private NativeActions actions;
    /**
     * Stays null when the native clan adapter cannot load; every use is null-checked.
     */
    private NativeKeyWorker nativeKeys;
    /**
     * Null on the lobby server or when the worker could not be built.
     */
    private WarCampaignWorker warCampaigns;
    private OrganisationTransport transport;
    private GuildTransport guildTransport;
    private ExchangeInventory exchangeInventory;
    private QuestObservations questObservations;
    private SpiceRefiner spiceRefiner;
    private StarterKitFlow starterKit;
    private EquipmentRefits refits;
    private ItemMetadataOverlay itemMetadata;
    private SpiceBlocks spiceBlocks;
    private NativeKitGrant kitGrants;
    /**
     * Identifies this server in requests, item origin, transports and gates such as the
     * Arrakis-only spice sales.
     */
    private String serverKey;
    private ItemDesignPreview itemPreview;

    /**
     * Construction order matters: the metadata overlay, exchange inventory and item preview must
     * exist before kit grants, the refiner, the starter kit and refits, which receive them. A
     * failed catalogue load throws and aborts enabling.
     */
    @Override public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
        new EquipmentLoreStyle(this);
        new WoodcuttingSupport(this);
        new NetherAccess(this);
        new CraftedFlight(this);
        WorldDefaults.start(this);
        TerrainAuthority.start(this);
        // Without a configured key, the server directory name (underscores as dashes) identifies this server.
        serverKey = getConfig().getString("native.server-key", getDataFolder().getAbsoluteFile().getParentFile().getParentFile().getName().replace('_', '-'));
        // Item origin gets the key as soon as it is resolved; for example a data folder at
        // deep_desert/plugins/JarvisTranslator yields "deep-desert" when no key is configured.
        ItemOrigin.configure(serverKey);
        // Any IOException from these three constructors becomes an IllegalStateException, so the
        // plugin does not enable without its item catalogue.
        try { itemMetadata = new ItemMetadataOverlay(this);
            // The stamping lambda reads the itemMetadata field each time it runs, so it always
            // stamps through the current overlay.
            exchangeInventory = new ExchangeInventory(item -> itemMetadata.stamp(item), serverKey);
            // item-templates.json is read from the plugin jar; refits below parse it again into
            // their own policy object.
            itemPreview = new ItemDesignPreview(new ItemMetadataPolicy(getResource("item-templates.json"))); }
        catch (IOException invalid) { throw new IllegalStateException("Shared item metadata catalogue is unavailable", invalid); }
        spiceBlocks = new SpiceBlocks(this, item -> itemMetadata.stamp(item));
        SurvivalFoodRecipes survivalRecipes = new SurvivalFoodRecipes(this, itemMetadata);
        new ArrakisBrewing(this, itemMetadata, survivalRecipes);
        new WeirdingModule(this, itemMetadata);
        // The bridge settings live in a sibling plugin folder under the shared plugins directory;
        // the same file is handed to the exchange inventory below.
        api = new SharedGameApi(new java.io.File(getDataFolder().getParentFile(), "DuneEss/website-bridge.yml"));
        ClanCommands.register(this, api);
        BankPayCommand.register(this, api);
        kitGrants = new NativeKitGrant(this, exchangeInventory, itemPreview, serverKey, api);
        exchangeInventory.configureHQ(itemPreview, new java.io.File(getDataFolder().getParentFile(), "DuneEss/website-bridge.yml"));
        ItemRedeemCommand.register(this, api, kitGrants);
        // Quest observations must exist before the flight and husbandry observers, the refiner and
        // the starter kit, which all report into it.
        questObservations = new QuestObservations(this, api, serverKey);
        new FlightObservations(this, questObservations, serverKey);
        new HusbandryObservations(this, questObservations, serverKey);
        spiceRefiner = new SpiceRefiner(this, exchangeInventory, questObservations, serverKey);
        starterKit = new StarterKitFlow(this, exchangeInventory, itemPreview, questObservations, serverKey);
        try {
            refits = new EquipmentRefits(exchangeInventory, itemMetadata, starterKit, new ItemMetadataPolicy(getResource("item-templates.json")), serverKey);
        } catch (IOException failure) { throw new IllegalStateException("Refit template catalogue unavailable", failure); }
        transport = new OrganisationTransport(this, api, serverKey);
        guildTransport = new GuildTransport(this, api, serverKey);
        // Actions receive three callbacks: run work asynchronously, run work on the server thread,
        // and dispatch a command as the console.
        actions = new NativeActions(work -> Bukkit.getScheduler().runTaskAsynchronously(this, work),
                work -> Bukkit.getScheduler().runTask(this, work),
                command -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        // requireNonNull fails enabling if the command is not declared for this plugin. The
        // handler reads nativeKeys when a command runs, so assigning it later in onEnable still
        // takes effect.
        Objects.requireNonNull(getCommand("jarvistranslator")).setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && args[0].equalsIgnoreCase("refresh-kits")) {
                // Only the console may refresh kits; it refreshes every player online at that
                // moment.
                if (sender instanceof org.bukkit.command.ConsoleCommandSender) Bukkit.getOnlinePlayers().forEach(kitGrants::refresh);
                else sender.sendMessage("Gift refresh is server-console only.");
                return true;
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("grant-kit")) {
                if (!(sender instanceof org.bukkit.command.ConsoleCommandSender)) {
                    sender.sendMessage("Kit grants are server-console only.");
                    return true;
                }
                // args[1] must be a UUID string; a parse error or grant failure is reported back
                // to the console instead of thrown.
                try { sender.sendMessage("J.A.R.V.I.S. kit grant " + kitGrants.execute(UUID.fromString(args[1]))); }
                catch (Exception failure) { sender.sendMessage("J.A.R.V.I.S. kit grant retained: " + failure.getMessage()); }
                return true;
            }
            // "sync" asks for a key sync only when the adapter loaded; every other argument shape
            // falls through to the status text, for example "grant-kit" with no UUID.
            if (args.length == 1 && args[0].equalsIgnoreCase("sync") && nativeKeys != null) nativeKeys.request();
            sender.sendMessage("J.A.R.V.I.S. shared website API; native execution leaves player permissions unchanged.");
            if (nativeKeys != null) sender.sendMessage(nativeKeys.status());
            return true;
        });
        // A reflection or runtime failure leaves nativeKeys null and only logs the exception class
        // name.
        try { nativeKeys = new NativeKeyWorker(this, api); }
        catch (ReflectiveOperationException | RuntimeException unavailable) { getLogger().warning("Native clan adapter unavailable: " + unavailable.getClass().getSimpleName()); }
        // The lobby never gets war campaigns, so warReport there always returns the empty report.
        if (!serverKey.equals("lobby")) {
            try { warCampaigns = new WarCampaignWorker(this, api, serverKey); }
            catch (Exception unavailable) { getLogger().warning("War roster projection unavailable: " + unavailable.getClass().getSimpleName()); }
        }
        getLogger().info("Shared website API enabled. Native actions execute as server console after domain key validation; no player wildcard permissions.");
    }

    public void research(Player p, JsonObject permit) throws Exception {
        starterKit.research(p, permit);
    }

    public JsonObject requestQuests(UUID player, JsonObject input) throws Exception {
        // Same guard as requestExchange, but this one throws IllegalStateException.
        if (!isEnabled() || player == null || input == null || input.has("uuid")) throw new IllegalStateException("Invalid quest request");
        JsonObject request = input.deepCopy();
        request.addProperty("uuid", player.toString());
        // The server key is attached only for these prepare and cargo actions; other quest actions
        // go without it.
        if (java.util.Set.of("prepare_refine", "prepare_starter", "prepare_research", "prepare_refit", "prepare_husbandry_turnin", "prepare_pol_supply", "prepare_pol_cargo", "cargo_partner").contains(request.get("action").getAsString())) {
            request.addProperty("server", serverKey);
        }
        return api.quests(request);
    }

    public JsonObject requestItemPreview(UUID player, UUID id, int revision) throws Exception {
        // Revisions must lie between 1 and 999999 inclusive, and both the player and item id are
        // required.
        if (!isEnabled() || player == null || id == null || revision < 1 || revision > 999999) {
            throw new IllegalArgumentException("Choose a saved item revision");
        }
        JsonObject data = new JsonObject();
        data.addProperty("action", "preview");
        data.addProperty("uuid", player.toString());
        data.addProperty("id", id.toString());
        data.addProperty("revision", revision);
        return api.itemPreview(data);
    }

    public org.bukkit.inventory.ItemStack buildItemPreview(Player player, JsonObject data, boolean panels) {
        return itemPreview.build(player, data, panels);
    }

    public JsonObject requestHouse(UUID player, String faction, int version, UUID requestId) throws Exception {
        if (!isEnabled()) throw new IllegalStateException("Translator unavailable");
        // Forwarded unchanged apart from the enabled check.
        return api.requestHouse(player, faction, version, requestId);
    }

    /**
     * HIGHEST priority runs after lower listeners, and ignoreCancelled skips broadcasts already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void legacyNotice(BroadcastMessageEvent event) {
        if (LegacyNoticePolicy.blocked(event.getMessage()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void nativeCommand(PlayerCommandPreprocessEvent event) {
        // Commands the policy allows pass untouched; blocked ones are cancelled and the player is
        // told where to act instead.
        if (!NativeCommandPolicy.blocked(event.getMessage())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("Use your WelveLio organisation menu or website for this action. J.A.R.V.I.S. validates the organisation key.");
    }

    public boolean worldOnline(String world) throws Exception {
        if (!isEnabled()) return false;
        return api.worldOnline(world);
    }

    public org.bukkit.inventory.ItemStack menuItem(Player player) throws ReflectiveOperationException {
        // Needs the server thread and an enabled plugin before any lookups.
        if (!Bukkit.isPrimaryThread() || !isEnabled()) throw new IllegalStateException("Build items on the server thread");
        Plugin score = Bukkit.getPluginManager().getPlugin("SCore");
        Plugin items = Bukkit.getPluginManager().getPlugin("ExecutableItems");
        // Both item plugins, looked up by name, must be present and enabled before reflection
        // starts.
        if (score == null || items == null || !score.isEnabled() || !items.isEnabled()) throw new IllegalStateException("ExecutableItems is unavailable");
        // The API classes are loaded through the first plugin's class loader because this plugin
        // does not link against them.
        ClassLoader loader = score.getClass().getClassLoader();
        Class<?> apiType = loader.loadClass("com.ssomar.score.api.executableitems.ExecutableItemsAPI");
        Object manager = apiType.getMethod("getExecutableItemsManager").invoke(null);
        Class<?> managerType = loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface");
        // Looks up the item definition named dr_imperial_codex; an empty Optional throws below.
        java.util.Optional<?> definition = (java.util.Optional<?>) managerType.getMethod("getExecutableItem", String.class).invoke(manager, "dr_imperial_codex");
        if (definition.isEmpty()) throw new IllegalStateException("The Imperial Codex item definition is unavailable");
        Class<?> itemType = loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemInterface");
        // Builds one item, with an empty second argument and the player as the third.
        org.bukkit.inventory.ItemStack item = (org.bukkit.inventory.ItemStack) itemType.getMethod("buildItem", int.class, java.util.Optional.class, java.util.Optional.class)
                .invoke(definition.get(), 1, java.util.Optional.empty(), java.util.Optional.of(player));
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        // Tags the item as welvelio:item = "menu_opener" in its persistent data, which survives
        // the item being moved or saved.
        meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey("welvelio", "item"), org.bukkit.persistence.PersistentDataType.STRING, "menu_opener");
        item.setItemMeta(meta);
        return item;
    }

    public void announceItemInventory(Player player, org.bukkit.inventory.ItemStack item, int slot) throws ReflectiveOperationException {
        Plugin score = Bukkit.getPluginManager().getPlugin("SCore");
        // The event class comes from the other plugin's loader; a missing plugin is not checked
        // here, unlike menuItem.
        Class<?> type = score.getClass().getClassLoader().loadClass("com.ssomar.score.api.executableitems.events.AddItemInPlayerInventoryEvent");
        org.bukkit.event.Event event = (org.bukkit.event.Event) NativeReflection.construct(type, player, item, slot);
        // callEvent runs every listener for the event before returning.
        Bukkit.getPluginManager().callEvent(event);
    }

    public org.bukkit.inventory.ItemStack formatItemLore(org.bukkit.inventory.ItemStack original, String kind, String title, String story, java.util.Map<String, String> facts, String action, String reference) {
        // kind must be the exact name of an ItemLoreCard.Kind constant, since valueOf throws
        // otherwise.
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Format items on the server thread");
        ItemLoreCard.Card card = ItemLoreCard.render(ItemLoreCard.Kind.valueOf(kind), title, story, facts, action, reference);
        // Works on a clone so the caller's stack keeps its old name and lore.
        org.bukkit.inventory.ItemStack item = original.clone();
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        // Ampersand colour codes become section-sign codes, so "&6Title" shows as gold text.
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', card.name()));
        meta.setLore(card.lore().stream().map(s -> ChatColor.translateAlternateColorCodes('&', s)).toList());
        item.setItemMeta(meta);
        return item;
    }

    public JsonObject requestOrganisations(UUID player) throws Exception {
        // Builds a fresh list request, so the caller cannot add fields to it.
        JsonObject q = new JsonObject(); q.addProperty("action", "list"); q.addProperty("uuid", player.toString()); return api.organisation(q);
    }

    public CompletableFuture<JsonObject> organisationAction(Player player, JsonObject shown) {
        // Failures here come back as a failed future rather than a thrown exception.
        if (!Bukkit.isPrimaryThread() || !isEnabled() || !player.isOnline()) return CompletableFuture.failedFuture(new IllegalStateException("Player unavailable"));
        JsonObject input = shown.deepCopy(); input.addProperty("uuid", player.getUniqueId().toString());
        // For set-home and expand-claim the player's location is read now, on the server thread,
        // before work moves off it: server key, world UUID and name, and block coordinates.
        if (java.util.Set.of("set-home", "expand-claim").contains(input.get("action").getAsString())) {
            Location at = player.getLocation(); JsonObject location = new JsonObject();
            location.addProperty("server", serverKey); location.addProperty("worldUuid", at.getWorld().getUID().toString()); location.addProperty("worldName", at.getWorld().getName());
            JsonObject position = new JsonObject(); position.addProperty("x", at.getBlockX()); position.addProperty("y", at.getBlockY()); position.addProperty("z", at.getBlockZ());
            location.add("position", position); input.add("location", location);
        }
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        // The API call runs asynchronously; its reply is then handled back on the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                JsonObject response = api.organisation(input);
                Bukkit.getScheduler().runTask(this, () -> {
                    // A dispatch that throws fails the future; the key sync below still runs.
                    try { if (response.has("destination")) transport.dispatch(player, response); }
                    catch (RuntimeException failure) { result.completeExceptionally(failure); }
                    // After a successful dispatch this completes the future with the response;
                    // after a failed one it is ignored, because a CompletableFuture completes only
                    // once.
                    if (nativeKeys != null && java.util.Set.of("set-home", "expand-claim").contains(input.get("action").getAsString())) nativeKeys.request();
                    result.complete(response);
                });
            }
            catch (Exception failure) { result.completeExceptionally(failure); }
        });
        return result;
    }

    public void registerNativeAction(String action, String nativeCommand, NativeActions.KeyResolver resolver) {
        if (!Bukkit.isPrimaryThread() || !isEnabled()) throw new IllegalStateException("Register adapters on the server thread");
        // The native command must already be known to the server before the adapter is recorded.
        if (Bukkit.getPluginCommand(nativeCommand) == null) throw new IllegalArgumentException("Native plugin command unavailable");
        actions.register(action, nativeCommand, resolver);
    }

    /** Registers only a domain key mapping pinned to the exact native plugin and command. */
    public void registerPluginKey(PluginKey mapping, NativeActions.FieldResolver resolver) {
        // Registration is limited to the server thread while enabled.
        if (!Bukkit.isPrimaryThread() || !isEnabled()) throw new IllegalStateException("Register mappings on the server thread");
        Plugin nativePlugin = Bukkit.getPluginManager().getPlugin(mapping.plugin());
        PluginCommand command = Bukkit.getPluginCommand(mapping.command());
        // The plugin must be enabled with a version string exactly equal to the pinned one, and
        // the command must belong to that same plugin instance.
        if (nativePlugin == null || !nativePlugin.isEnabled() || !nativePlugin.getDescription().getVersion().equals(mapping.version())
                || command == null || command.getPlugin() != nativePlugin) {
            throw new IllegalArgumentException("Pinned native plugin or command is unavailable");
        }
        actions.register(mapping, resolver);
    }

    public CompletableFuture<NativeActions.Result> executeKey(UUID actor, String action, String keyReference) {
        // A disabled plugin answers with an already completed UNAVAILABLE result instead of
        // running the action.
        if (!isEnabled()) return CompletableFuture.completedFuture(NativeActions.Result.UNAVAILABLE);
        return actions.execute(actor, action, keyReference);
    }

    @Override public void onDisable() {
        // Each close is null-checked because enabling may have stopped early or skipped a worker,
        // as on the lobby; the API client is closed last, after the workers that use it.
        if (warCampaigns != null) warCampaigns.close();
        if (questObservations != null) questObservations.close();
        if (nativeKeys != null) nativeKeys.close();
        if (actions != null) actions.close();
        if (api != null) api.close();
    }
}
