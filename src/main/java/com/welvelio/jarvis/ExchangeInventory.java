/*
 * Moves items into and out of a player's inventory for Exchange listings, deliveries, spice sales,
 * refining, quest turn-ins, cargo parcels, refits and starter gear, and pairs each change with a
 * row in dune_exchange_inventory_ops. Most entry points check a permission JSON with permit,
 * derive a SHA-256 fingerprint, then run their work through atomic, which hands a connection to
 * DuneCore's transactNetworkInventory on the server thread. Inside, previous looks up the request
 * id first, so a repeated request returns its earlier receipt instead of acting twice. Consuming
 * operations edit a copy of the inventory contents and write it back only after all required
 * inputs are found, and record stores the receipt. The listing_id column carries a different value
 * per kind (a listing id, an index into SERVERS, a quantity or a 0/1 flag), and the receipt
 * readers map those values back.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Each instance is bound to the server name it runs on, and the stamp consumer and HQ
 * collaborators it is given are applied to listing, delivery, kit and reward items before they are
 * given.
 */
final class ExchangeInventory {
    /**
     * Receives each decoded or issued item before it reaches a player or an icon; what it changes
     * is decided by whoever supplied it.
     */
    private final Consumer<ItemStack> stamp;
    private final String server;
    /**
     * The order of these names matters: receipts store the local server's position in this list in
     * listing_id, and paidFlightReceipts, cargoReceipt and starterReceipt turn it back into a name
     * with SERVERS.get. Reordering or inserting names would change the server reported for
     * existing rows, since index 1 always reads back as whatever name sits second.
     */
    private static final List<String> SERVERS = List.of("lobby", "arrakis", "caladan",
        "giedi-prime", "kaitain", "sigma-draconis-iv");

    ExchangeInventory(Consumer<ItemStack> stamp, String server) {
        this.stamp=stamp; this.server=server;
        // Rejecting unknown names here means SERVERS.indexOf(server) is never -1 when a receipt
        // stores it, so rows written by this instance always carry a valid index.
        if (!SERVERS.contains(server)) throw new IllegalArgumentException("Unknown native server");
    }

    /**
     * Returns the lowercase 64-character hex SHA-256 of the UTF-8 text, the same shape that the
     * [a-f0-9]{64} checks on incoming fingerprints accept. SHA-256 is a required JDK algorithm, so
     * the catch only satisfies the checked exception.
     */
    static String hash(String value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Rebuilds one unit of a stored item. A non-blank payload holds Base64 serialized stack bytes;
     * otherwise the material name alone makes a plain stack. Either way the result's enum name
     * must equal the material text exactly, so DIAMOND passes, while diamond is found by
     * matchMaterial but then fails the final comparison.
     */
    static ItemStack decode(String material, String payload) {
        ItemStack item;
        if (payload != null && !payload.isBlank()) {
            // The limit applies to the encoded text, 65,536 characters, before any Base64 decoding
            // or deserialization happens.
            if (payload.length()>65_536) throw new IllegalArgumentException("This item is too large for the Exchange.");
            item = ItemStack.deserializeBytes(Base64.getDecoder().decode(payload));
        } else {
            Material type = Material.matchMaterial(material);
            // Air and block-only materials cannot form an inventory item, so they are refused
            // along with names this server does not know.
            if (type==null || type.isAir() || !type.isItem()) throw new IllegalArgumentException("This Minecraft version does not support that item.");
            item = new ItemStack(type);
        }
        if (item.isEmpty() || !item.getType().name().equals(material)) throw new IllegalArgumentException("The stored item does not match its listing.");
        // The stored amount is discarded; callers scale by the row's quantity instead, as cancel
        // and deliver do through give.
        item.setAmount(1); return item;
    }

    /**
     * Lets transaction bodies throw checked exceptions such as SQLException, which a plain
     * Consumer body cannot.
     */
    private interface Work<T> { T run(Connection c) throws Exception; }
    /**
     * Runs work on a connection supplied by DuneCore's transactNetworkInventory, found by
     * reflection, and returns what the work returned. It must be called on the server thread with
     * DuneCore enabled. The value comes back through the one-element array, so it is set only if
     * DuneCore runs the consumer before invoke returns; otherwise this returns null.
     */
    private <T> T atomic(Player player, Work<T> work) throws Exception {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Inventory work requires the server thread");
        var core=Bukkit.getPluginManager().getPlugin("DuneCore");
        if (core==null || !core.isEnabled()) throw new IllegalStateException("The shared inventory service is unavailable.");
        Object[] result=new Object[1];
        // A Consumer cannot throw checked exceptions, so every failure in the body, including the
        // product check, is wrapped in CompletionException and unwrapped again below.
        Consumer<Connection> action=c -> {
            try {
                // The database product is checked on every call, before the work sees the
                // connection; any product other than MySQL or MariaDB fails the whole operation
                // with an SQLException.
                String product=c.getMetaData().getDatabaseProductName();
                if (!product.equalsIgnoreCase("MySQL") && !product.equalsIgnoreCase("MariaDB"))
                    throw new SQLException("The central Exchange requires the shared MySQL profile.");
                result[0]=work.run(c);
            } catch (Exception e) { throw new java.util.concurrent.CompletionException(e); }
        };
        Method method;
        try {
            // A missing method or an access failure from getMethod or invoke is not caught here
            // and leaves atomic as that reflection exception.
            method=core.getClass().getMethod("transactNetworkInventory", Player.class, Consumer.class);
            method.invoke(core, player, action);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause=e.getCause();
            // Reflection wraps the thrown CompletionException in InvocationTargetException.
            // Peeling both layers lets callers see the original IllegalArgumentException or
            // SQLException with its player-facing message. A cause that is not an Exception is
            // rethrown wrapped in IllegalStateException.
            if (cause instanceof java.util.concurrent.CompletionException && cause.getCause()!=null) cause=cause.getCause();
            if (cause instanceof Exception failure) throw failure;
            throw new IllegalStateException("Inventory transaction unavailable", cause);
        }
        @SuppressWarnings("unchecked") T value=(T) result[0]; return value;
    }
    /**
     * Every statement made through here stops waiting after 5 seconds; callers close it with
     * try-with-resources.
     */
    private static PreparedStatement prepare(Connection c, String sql) throws SQLException {
        PreparedStatement q=c.prepareStatement(sql); q.setQueryTimeout(5); return q;
    }

    /**
     * Custom item id tag. Its string value is compared below with ids such as spice,
     * smuggled_spice, refined_spice, jerboa_cooked_meat and the upgrade template ids.
     */
    private static final NamespacedKey EXEC_ID=new NamespacedKey("executableitems","ei-id");
    private static final NamespacedKey ITEM=new NamespacedKey("welvelio","item");
    /**
     * Any item carrying this key, whatever its value, is refused by sales, turn-ins, refits and
     * kit grants.
     */
    private static final NamespacedKey PREVIEW=new NamespacedKey("welvelio","preview_only");
    /**
     * Mined spice for the guild buyer must be an orange dye with meta, have no preview key, carry
     * an item tag of spice, and have either no custom id or the id spice. A plain orange dye fails
     * because it has no item tag.
     */
    static boolean rawSpice(ItemStack item) {
        if (item==null || item.isEmpty() || item.getType()!=Material.ORANGE_DYE || !item.hasItemMeta()) return false;
        PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
        String engine=d.get(EXEC_ID,PersistentDataType.STRING);
        return !d.has(PREVIEW) && (engine==null || engine.equals("spice")) &&
            "spice".equals(d.get(ITEM,PersistentDataType.STRING));
    }

    /**
     * Guild sales reuse rawSpice. Smuggler sales take only orange dye whose custom id is
     * smuggled_spice. Any other channel name returns false, and channel must not be null.
     */
    static boolean saleSpice(ItemStack item,String channel) {
        if (channel.equals("guild")) return rawSpice(item);
        if (!channel.equals("smuggler") || item==null || item.getType()!=Material.ORANGE_DYE || !item.hasItemMeta()) return false;
        PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
        return !d.has(PREVIEW) && "smuggled_spice".equals(d.get(EXEC_ID,PersistentDataType.STRING));
    }

    /**
     * Gives the value of one item in spice units: a loose spice counts 1, a block accepted by
     * SpiceBlocks.block counts 9, and anything else 0. A stack of 5 blocks therefore adds 45 in
     * spiceCount.
     */
    static int spiceUnits(ItemStack item,String channel) {
        return saleSpice(item,channel)? 1 : SpiceBlocks.block(item,channel)? 9 : 0;
    }

    /**
     * Guild is the default buyer.
     */
    int spiceCount(Player p) { return spiceCount(p,"guild"); }

    /**
     * Sums amount times unit value over main storage, then adds the off-hand, which storage
     * contents do not include. For example, 3 loose spice and 2 blocks in storage plus 4 loose
     * spice in the off-hand give 3 + 18 + 4 = 25.
     */
    int spiceCount(Player p,String channel) {
        if (!Set.of("guild","smuggler").contains(channel))
            throw new IllegalArgumentException("Unknown spice buyer");
        return Arrays.stream(p.getInventory().getStorageContents()).mapToInt(
            i -> i==null ? 0 : i.getAmount()*spiceUnits(i,channel)).sum() + p.getInventory().getItemInOffHand().getAmount()*spiceUnits(p.getInventory().getItemInOffHand(),channel);
    }

    /**
     * Removes exactly the authorised number of spice units for the chosen buyer and records the
     * sale. The permission must name the action prepare_spice and carry a fingerprint computed
     * from this player, channel and amount, which ties the grant to those values.
     */
    void sellSpice(Player p,JsonObject permission) throws Exception {
        if (!server.equals("arrakis") || p.getWorld().getEnvironment()!=World.Environment.NORMAL || !p.getWorld().getName().equals("arrakis"))
            throw new IllegalArgumentException("Sell spice on Arrakis.");
        // requestId is parsed first because permit compares it with the permission's own
        // requestId, and the same id keys the receipt.
        UUID request=UUID.fromString(permission.get("requestId").getAsString()); permit(p,permission,"prepare_spice",request);
        String channel=permission.get("channel").getAsString();
        String fingerprint=permission.get("fingerprint").getAsString(); int amount=permission.get("amount").getAsInt();
        // An amount outside 1 to 21,312, or a fingerprint that does not match the hash of the
        // versioned text, is refused before any database work.
        if (!Set.of("guild","smuggler").contains(channel) || amount<1 || amount>21_312 || !fingerprint.equals(hash("spice-sale-v1\n"+p.getUniqueId()+"\n"+channel+"\n"+amount)))
            throw new IllegalArgumentException("Invalid spice sale authorisation.");
        atomic(p,c -> {
            // A replayed request finds its receipt and does nothing further, so a retried sale
            // removes spice only once.
            if (previous(c,request,p.getUniqueId(),"spice-"+channel,fingerprint)!=null) return null;
            // storage is a copy; the player is not touched until setStorageContents, which runs
            // only after needed reaches exactly 0.
            ItemStack[] storage=p.getInventory().getStorageContents(); int needed=amount;
            for (int i=0;i<storage.length && needed>0;i++) {
                ItemStack item=storage[i]; int unit=spiceUnits(item,channel); if (unit==0) continue;
                // needed/unit floors, so a block is never split. With needed 20 and a stack of 3
                // blocks, take is 2, 18 units go and needed becomes 2; a later loose stack then
                // supplies the last 2. If only blocks remain for needed 2, take is 0 and the check
                // below refuses the sale.
                ItemStack next=item.clone(); int take=Math.min(needed/unit,next.getAmount());
                next.setAmount(next.getAmount()-take); storage[i]=next.isEmpty()? null : next; needed-=take*unit;
            }
            // The off-hand is used only after all storage slots, and with the same floor rule.
            ItemStack offhand=p.getInventory().getItemInOffHand().clone(); int unit=spiceUnits(offhand,channel);
            if (needed>0 && unit>0) { int take=Math.min(needed/unit,offhand.getAmount()); offhand.setAmount(offhand.getAmount()-take); needed-=take*unit; }
            if (needed!=0) throw new IllegalArgumentException("Your spice inventory changed. Nothing was sold.");
            // The storage and off-hand copies are written back together, and only when the full
            // amount was found.
            p.getInventory().setStorageContents(storage); p.getInventory().setItemInOffHand(offhand);
            // For spice receipts, listing_id holds the number of units sold.
            record(c,request,p.getUniqueId(),"spice-"+channel,fingerprint,amount); return null;
        });
    }
    /**
     * Returns the ids of this player's newest 64 spice sales on either channel, newest first, read
     * through the same DuneCore path.
     */
    List<UUID> spiceReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<UUID> rows=new ArrayList<>();
            try (PreparedStatement q=prepare(c,"SELECT id FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind IN ('spice-guild','spice-smuggler') ORDER BY created_at DESC LIMIT 64")) {
                q.setString(1,p.getUniqueId().toString());
                try (ResultSet r=q.executeQuery()) { while (r.next()) rows.add(UUID.fromString(r.getString(1))); }
            } return rows; });
    }
    /**
     * Accepts the permission only if ok and allowed are true, action matches, playerUuid and
     * requestId match this player and request, and expiresAt, in epoch milliseconds, is not before
     * now. Every failure gives the same reopen-menu message.
     */
    private static void permit(Player player,JsonObject permit,String action,UUID request) {
        if (permit==null || !permit.has("ok") || !permit.get("ok").getAsBoolean() || !permit.has("allowed") || !permit.get("allowed").getAsBoolean() ||
            !action.equals(permit.get("action").getAsString()) || !player.getUniqueId().toString().equals(permit.get("playerUuid").getAsString()) ||
            !request.toString().equals(permit.get("requestId").getAsString()) || permit.get("expiresAt").getAsLong()<System.currentTimeMillis())
            throw new IllegalArgumentException("The Exchange authorisation expired. Reopen the menu.");
    }

    /**
     * These tags mark a sealed parcel with its manifest id, carrier uuid and task definition. The
     * deliver phase of cargo must match all three, and tradeable refuses any item carrying
     * CARGO_ID.
     */
    private static final NamespacedKey CARGO_ID=new NamespacedKey("welvelio","pol_cargo_id");
    private static final NamespacedKey CARGO_OWNER=new NamespacedKey("welvelio","pol_cargo_owner");
    private static final NamespacedKey CARGO_TASK=new NamespacedKey("welvelio","pol_cargo_task");

    /**
     * Throws instead of returning false, so publish can call it both before the transaction and
     * again on the live held stack. Key names are lowercased before the check, so a key named
     * stock_ADMIN also blocks the sale.
     */
    static void tradeable(ItemStack item) {
        if (item==null || item.isEmpty()) throw new IllegalArgumentException("Hold the item you want to sell.");
        PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
        if (d.has(CARGO_ID,PersistentDataType.STRING)) throw new IllegalArgumentException("A sealed mission parcel belongs to its assigned cargo contract.");
        for (NamespacedKey key : d.getKeys()) if (key.getKey().toLowerCase(Locale.ROOT).contains("admin") || key.getKey().equals("preview_only"))
            throw new IllegalArgumentException("Administrative and preview items cannot be sold.");
        if ("dr_imperial_codex".equals(d.get(EXEC_ID,PersistentDataType.STRING))) throw new IllegalArgumentException("Your Imperial Codex is a personal menu item.");
    }

    /**
     * Lists amount copies of the held stack at price minor units and returns the listing id. The
     * fingerprint covers player, single-unit payload, amount, price and origin. A retried request
     * with the same values returns the first id, while changed values under the same request id
     * are refused by previous.
     */
    long publish(Player p,JsonObject permission,UUID request,ItemStack expected,int slot,int amount,long price,String origin) throws Exception {
        permit(p,permission,"prepare_sale",request); tradeable(expected);
        // Slot 0 to 8 is a hotbar slot. Amount and price must also equal the values in the
        // permission, so the menu cannot list a different quantity or price than was authorised.
        if (amount<1 || amount>64 || price<1 || price>100_000_000L || permission.get("amount").getAsInt()!=amount || permission.get("priceMinor").getAsLong()!=price || slot<0 || slot>8 || !origin.matches("[a-z0-9_-]{1,48}"))
            throw new IllegalArgumentException("Review the item, amount and price.");
        // The payload and fingerprint use a one-item copy, so the size of the held stack does not
        // change them.
        ItemStack unit=expected.clone(); unit.setAmount(1);
        String payload=Base64.getEncoder().encodeToString(unit.serializeAsBytes());
        if (payload.length()>65_536) throw new IllegalArgumentException("This item's stored data exceeds the Exchange limit.");
        String fingerprint=hash(p.getUniqueId()+"\n"+payload+"\n"+amount+"\n"+price+"\n"+origin);
        return atomic(p,c -> {
            Long prior=previous(c,request,p.getUniqueId(),"sell",fingerprint);
            if (prior!=null) return prior;
            ItemStack held=p.getInventory().getItem(slot);
            // Rechecks the live inventory inside the transaction: the slot must still be selected
            // and hold a stack similar to the snapshot with at least amount items.
            if (p.getInventory().getHeldItemSlot()!=slot || held==null || !held.isSimilar(unit) || held.getAmount()<amount)
                throw new IllegalArgumentException("Your held item changed. Nothing was listed.");
            tradeable(held);
            // Display names are flattened to plain text; items without one are listed under the
            // material enum name, such as DIAMOND_SWORD.
            String title=unit.hasItemMeta() && unit.getItemMeta().hasDisplayName()
                ? PlainTextComponentSerializer.plainText().serialize(unit.getItemMeta().displayName()) : unit.getType().name();
            if (title.length()>120) title=title.substring(0,120);
            long id;
            // The generated keys give the listing id. prepare() cannot ask for them, so the
            // 5-second timeout is set by hand.
            try (PreparedStatement q=c.prepareStatement("INSERT INTO dune_exchange_listings(seller,seller_name,origin,category,material,quantity,price,payload,display_name) VALUES(?,?,?,?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS)) {
                q.setQueryTimeout(5); q.setString(1,p.getUniqueId().toString()); q.setString(2,p.getName()); q.setString(3,origin); q.setString(4,"misc");
                // price is in minor units; BigDecimal.valueOf(price, 2) shifts it two places, so
                // 12345 is stored as 123.45.
                q.setString(5,unit.getType().name()); q.setInt(6,amount); q.setBigDecimal(7,java.math.BigDecimal.valueOf(price,2));
                q.setString(8,payload); q.setString(9,title); q.executeUpdate();
                try (ResultSet keys=q.getGeneratedKeys()) { if (!keys.next()) throw new SQLException("Listing receipt unavailable"); id=keys.getLong(1); }
            }
            // The receipt keeps the new listing id in listing_id, which is what previous returns
            // to a replayed publish.
            record(c,request,p.getUniqueId(),"sell",fingerprint,id);
            // Only the listed amount is removed: holding 10 and listing 4 leaves a stack of 6, and
            // listing all 10 clears the slot.
            ItemStack remainder=held.clone(); remainder.setAmount(held.getAmount()-amount);
            p.getInventory().setItem(slot,remainder.isEmpty()? null : remainder); return id;
        });
    }

    /**
     * Withdraws the player's own listing and returns its quantity, or 0 when the request was
     * already done. The row is locked with FOR UPDATE, the items must fit before the row is
     * deleted, and the delete repeats the seller check and must affect exactly one row.
     */
    int cancel(Player p,JsonObject permission,UUID request,long listing) throws Exception {
        permit(p,permission,"prepare_cancel",request); String fingerprint=hash(p.getUniqueId()+"\n"+listing);
        return atomic(p,c -> {
            if (previous(c,request,p.getUniqueId(),"cancel",fingerprint)!=null) return 0;
            try (PreparedStatement q=prepare(c,"SELECT seller,material,payload,quantity FROM dune_exchange_listings WHERE id=? FOR UPDATE")) {
                q.setLong(1,listing);
                try (ResultSet r=q.executeQuery()) {
                    if (!r.next() || !p.getUniqueId().toString().equals(r.getString("seller"))) throw new IllegalArgumentException("This listing is unavailable or belongs to another player.");
                    int quantity=r.getInt("quantity"); ItemStack unit=decodeListing(r.getString("material"),r.getString("payload"));
                    // stamp runs first, so fits compares slots against the same stamped unit that
                    // give will add.
                    stamp.accept(unit); if (!fits(p,unit,quantity)) throw new IllegalArgumentException("Make room for all unsold items before withdrawing this listing.");
                    try (PreparedStatement remove=prepare(c,"DELETE FROM dune_exchange_listings WHERE id=? AND seller=?")) {
                        remove.setLong(1,listing); remove.setString(2,p.getUniqueId().toString()); if (remove.executeUpdate()!=1) throw new SQLException("Listing changed");
                    }
                    // The receipt is written before the items are added; give throws if addItem
                    // leaves anything over.
                    record(c,request,p.getUniqueId(),"cancel",fingerprint,listing); give(p,unit,quantity); return quantity;
                }
            }
        });
    }

    /**
     * Hands out this player's queued Exchange deliveries, at most 16 per call and oldest first,
     * and returns how many items were given. Rows that do not fit are skipped and stay queued, so
     * a later row can be delivered before an earlier one that did not fit.
     */
    int deliver(Player p) throws Exception {
        return atomic(p,c -> {
            int delivered=0;
            try (PreparedStatement q=prepare(c,"SELECT id,material,payload,payload_hash,quantity FROM dune_exchange_deliveries WHERE buyer_uuid=? AND state='queued' ORDER BY created_at,id LIMIT 16 FOR UPDATE")) {
                q.setString(1,p.getUniqueId().toString());
                try (ResultSet r=q.executeQuery()) { while (r.next()) {
                    String material=r.getString("material"),payload=r.getString("payload");
                    // The stored hash covers the material, a newline and the payload, with an
                    // empty string for a null payload; a mismatch stops the whole call.
                    if (!hash(material+"\n"+(payload==null? "" : payload)).equals(r.getString("payload_hash"))) throw new IllegalArgumentException("A stored Exchange item needs staff review.");
                    ItemStack unit=decodeListing(material,payload); stamp.accept(unit); int quantity=r.getInt("quantity");
                    if (quantity<1 || quantity>64) throw new SQLException("Invalid delivery quantity");
                    // A skipped row is left untouched, and the loop moves on to the next row.
                    if (!fits(p,unit,quantity)) continue;
                    // The state='queued' guard and the single-row check mean that a row already
                    // marked delivered makes the call fail instead of giving the items twice.
                    try (PreparedStatement done=prepare(c,"UPDATE dune_exchange_deliveries SET state='delivered',delivered_at=? WHERE id=? AND buyer_uuid=? AND state='queued'")) {
                        done.setLong(1,System.currentTimeMillis()); done.setString(2,r.getString("id")); done.setString(3,p.getUniqueId().toString());
                        if (done.executeUpdate()!=1) throw new SQLException("Delivery changed");
                    }
                    give(p,unit,quantity);
                    // An elytra delivery also records a paid-flight receipt keyed by the delivery
                    // id.
                    if (unit.getType()==Material.ELYTRA) paidFlight(c,p,UUID.fromString(r.getString("id")));
                    delivered+=quantity;
                } }
            } return delivered;
        });
    }

    /**
     * Gives a pre-built kit once per receipt id, using a 64-character fingerprint supplied by the
     * caller. Each entry must hold 1 to 64 items and carry no preview key; it is stamped and given
     * at its own amount. Returns the total item count, or 0 on a replay.
     */
    int grantKit(Player p,UUID receipt,String fingerprint,List<ItemStack> items,boolean purchased) throws Exception {
        if (items.isEmpty() || items.size()>36 || !fingerprint.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid kit delivery");
        return atomic(p,c -> {
            if (previous(c,receipt,p.getUniqueId(),"kit-grant",fingerprint)!=null) return 0;
            int count=0;
            for (ItemStack item:items) {
                if (item.isEmpty() || item.getAmount()<1 || item.getAmount()>64 || item.getItemMeta().getPersistentDataContainer().has(PREVIEW)) throw new IllegalArgumentException("Invalid issued kit entry");
                // count sums the stack amounts, so 16 arrows and 1 bow give 17.
                stamp.accept(item); give(p,item,item.getAmount()); count+=item.getAmount();
            }
            record(c,receipt,p.getUniqueId(),"kit-grant",fingerprint,0);
            // Only a purchased kit containing at least one elytra earns a paid-flight receipt,
            // keyed by the kit's receipt id.
            if (purchased && items.stream().anyMatch(i -> i.getType()==Material.ELYTRA)) paidFlight(c,p,receipt);
            return count;
        });
    }

    /**
     * Looks up an operation id under a row lock. An absent row means not yet done and returns
     * null. A row for the same actor, kind and fingerprint means done, and its listing_id is
     * returned (0 for kinds that store 0). Any mismatch means the id was already used for
     * something else, and it is refused.
     */
    private static Long previous(Connection c,UUID id,UUID actor,String kind,String fingerprint) throws SQLException {
        try (PreparedStatement q=prepare(c,"SELECT actor_uuid,kind,fingerprint,listing_id FROM dune_exchange_inventory_ops WHERE id=? FOR UPDATE")) {
            q.setString(1,id.toString());
            try (ResultSet r=q.executeQuery()) {
                if (!r.next()) return null;
                if (!actor.toString().equals(r.getString("actor_uuid")) || !kind.equals(r.getString("kind")) || !fingerprint.equals(r.getString("fingerprint")))
                    throw new IllegalArgumentException("This Exchange operation reference was already used.");
                return r.getLong("listing_id");
            }
        }
    }

    // Records at most one paid-flight grant per elytra delivery or kit operation.
    private void paidFlight(Connection c,Player p,UUID delivery) throws SQLException {
        // nameUUIDFromBytes gives the same id for the same delivery every time, so a second call
        // for one delivery finds the first receipt through previous and skips the insert.
        UUID id=UUID.nameUUIDFromBytes(("flight-paid:"+delivery).getBytes(StandardCharsets.UTF_8));
        String fingerprint=hash(p.getUniqueId()+"\n"+delivery);
        if (previous(c,id,p.getUniqueId(),"flight-paid",fingerprint)==null)
            record(c,id,p.getUniqueId(),"flight-paid",fingerprint,SERVERS.indexOf(server));
    }
    /**
     * server is the name recovered from the stored index, and occurredAt is the created_at value
     * in milliseconds.
     */
    record PaidFlight(UUID id,String server,long occurredAt) {}
    /**
     * Lists the newest 100 paid-flight receipts; an index outside SERVERS fails the whole read
     * instead of dropping that row.
     */
    List<PaidFlight> paidFlightReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<PaidFlight> rows=new ArrayList<>();
            try (PreparedStatement q=prepare(c,"SELECT id,listing_id,created_at FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind='flight-paid' ORDER BY created_at DESC LIMIT 100")) {
                q.setString(1,p.getUniqueId().toString());
                try (ResultSet r=q.executeQuery()) { while (r.next()) {
                    int origin=r.getInt(2); if (origin<0 || origin>=SERVERS.size()) throw new SQLException("Invalid flight receipt origin");
                    rows.add(new PaidFlight(UUID.fromString(r.getString(1)),SERVERS.get(origin),r.getLong(3)));
                } }
            } return rows; });
    }

    record Refined(UUID id,boolean contaminated,long occurredAt) {}
    /**
     * Turns two spice inputs into two output items. Contaminated mode takes refined_spice plus two
     * netherite scrap; otherwise it takes two mined spice. The returned receipt carries the stored
     * created_at, so a replay reports the original time.
     */
    Refined refine(Player p,UUID request,boolean contaminated,ItemStack output) throws Exception {
        String fingerprint=hash(p.getUniqueId()+"\nrefine-v1\n"+contaminated);
        return atomic(p,c -> {
            Long prior=previous(c,request,p.getUniqueId(),"refine",fingerprint);
            // On a replay the stored flag is not read back; the argument is echoed, and it must
            // equal the original because the fingerprint includes it and previous refuses a
            // mismatch.
            if (prior!=null) { try (PreparedStatement q=prepare(c,"SELECT created_at FROM dune_exchange_inventory_ops WHERE id=?")) { q.setString(1,request.toString()); try (ResultSet r=q.executeQuery()) { if (!r.next()) throw new SQLException("Refinement receipt unavailable"); return new Refined(request,contaminated,r.getLong(1)); } } }
            ItemStack[] storage=p.getInventory().getStorageContents(); int spice=0,scrap=0;
            // Counting first lets the refusal fire before any slot is changed.
            for (ItemStack item:storage) { if (refineInput(item,contaminated)) spice+=item.getAmount(); if (item!=null && item.getType()==Material.NETHERITE_SCRAP) scrap+=item.getAmount(); }
            if (spice<2 || contaminated && scrap<2) throw new IllegalArgumentException(contaminated ? "Bring 2 refined spice and 2 netherite scraps." : "Bring 2 mined Melange spice.");
            int remaining=2,metal=contaminated? 2 : 0;
            for (int i=0;i<storage.length;i++) { ItemStack item=storage[i]; if (item==null) continue; int remove=0;
                // A slot is either an input or scrap, never both, so else-if is enough. remaining
                // and metal count down to 0 across slots; two stacks of 1 spice each give 1.
                if (remaining>0 && refineInput(item,contaminated)) { remove=Math.min(remaining,item.getAmount()); remaining-=remove; }
                else if (metal>0 && item.getType()==Material.NETHERITE_SCRAP) { remove=Math.min(metal,item.getAmount()); metal-=remove; }
                if (remove>0) { item=item.clone(); item.setAmount(item.getAmount()-remove); storage[i]=item.isEmpty()? null : item; }
            }
            // Inputs are written back before the room check, so a slot emptied by the inputs
            // counts as room for the output.
            p.getInventory().setStorageContents(storage); stamp.accept(output);
            if (!fits(p,output,2)) throw new IllegalArgumentException("Make room for 2 spice before refining."); give(p,output,2);
            // listing_id stores 1 for contaminated and 0 otherwise; refinedReceipts reads it back
            // as the flag.
            record(c,request,p.getUniqueId(),"refine",fingerprint,contaminated?1:0);
            try (PreparedStatement q=prepare(c,"SELECT created_at FROM dune_exchange_inventory_ops WHERE id=?")) { q.setString(1,request.toString()); try (ResultSet r=q.executeQuery()) { if (!r.next()) throw new SQLException("Refinement receipt unavailable"); return new Refined(request,contaminated,r.getLong(1)); } }
        });
    }
    /**
     * Returns only receipts from the last 90 days, at most 100, newest first.
     */
    List<Refined> refinedReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<Refined> results=new ArrayList<>();
            try (PreparedStatement q=prepare(c,"SELECT id,listing_id,created_at FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind='refine' AND created_at>=? ORDER BY created_at DESC LIMIT 100")) {
                q.setString(1,p.getUniqueId().toString()); q.setLong(2,System.currentTimeMillis()-java.util.concurrent.TimeUnit.DAYS.toMillis(90));
                try (ResultSet r=q.executeQuery()) { while (r.next()) results.add(new Refined(UUID.fromString(r.getString(1)),r.getLong(2)==1,r.getLong(3))); }
            } return results; });
    }
    /**
     * Contaminated mode accepts only the custom id refined_spice on orange dye. Otherwise it
     * applies the same id and item-tag rule as rawSpice.
     */
    private static boolean refineInput(ItemStack item,boolean contaminated) {
        if (item==null || item.getType()!=Material.ORANGE_DYE || !item.hasItemMeta()) return false;
        PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer(); String engine=d.get(EXEC_ID,PersistentDataType.STRING);
        return contaminated ? "refined_spice".equals(engine) : (engine==null || engine.equals("spice")) && "spice".equals(d.get(ITEM,PersistentDataType.STRING));
    }

    record MeatReceipt(UUID id,int quantity,long occurredAt) {}
    /**
     * Reads a meat turn-in back; listing_id holds the surrendered quantity, which must be 25 or
     * 50.
     */
    private MeatReceipt meatReceipt(Connection c,UUID id) throws SQLException {
        try (PreparedStatement q=prepare(c,"SELECT listing_id,created_at FROM dune_exchange_inventory_ops WHERE id=?")) {
            q.setString(1,id.toString());
            try (ResultSet r=q.executeQuery()) {
                if (!r.next()) throw new SQLException("Meat turn-in receipt unavailable");
                int amount=r.getInt(1); if (amount!=25 && amount!=50) throw new SQLException("Invalid meat turn-in quantity");
                return new MeatReceipt(id,amount,r.getLong(2));
            }
        }
    }
    /**
     * Surrenders 25 or 50 cooked Jerboa meat on Arrakis. The kind includes the quantity, so
     * meat-25 and meat-50 are separate kinds and one request id cannot be replayed as the other.
     * The fingerprint also binds the permission's definitionId.
     */
    MeatReceipt meatTurnin(Player player,JsonObject permission) throws Exception {
        UUID request=UUID.fromString(permission.get("requestId").getAsString()); permit(player,permission,"prepare_husbandry_turnin",request);
        int quantity=permission.get("quantity").getAsInt();
        if (!server.equals("arrakis") || !Set.of(25,50).contains(quantity)) throw new IllegalArgumentException("Invalid Arrakis provisioner instruction");
        String kind="meat-"+quantity;
        String fingerprint=hash(player.getUniqueId()+"\n"+permission.get("definitionId").getAsString()+"\n"+quantity);
        return atomic(player,c -> {
            if (previous(c,request,player.getUniqueId(),kind,fingerprint)!=null) return meatReceipt(c,request);
            ItemStack[] storage=player.getInventory().getStorageContents(); int remaining=quantity;
            for (int i=0;i<storage.length && remaining>0;i++) {
                // Only cooked rabbit with the jerboa_cooked_meat custom id and no preview key
                // counts; plain cooked rabbit is skipped.
                ItemStack item=storage[i]; if (item==null || item.isEmpty() || !item.hasItemMeta() || item.getType()!=Material.COOKED_RABBIT) continue;
                PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
                if (!"jerboa_cooked_meat".equals(d.get(EXEC_ID,PersistentDataType.STRING)) || d.has(PREVIEW)) continue;
                int take=Math.min(remaining,item.getAmount()); ItemStack rest=item.clone(); rest.setAmount(item.getAmount()-take);
                storage[i]=rest.isEmpty()? null : rest; remaining-=take;
            }
            // A failure leaves the real inventory unchanged, because only the copy was edited.
            if (remaining>0) throw new IllegalArgumentException("Bring "+quantity+" genuine cooked Jerboa meat. Nothing was surrendered.");
            player.getInventory().setStorageContents(storage);
            record(c,request,player.getUniqueId(),kind,fingerprint,quantity); return meatReceipt(c,request);
        });
    }
    List<MeatReceipt> meatReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<MeatReceipt> rows=new ArrayList<>();
            try (PreparedStatement q=prepare(c,"SELECT id,listing_id,created_at FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind IN ('meat-25','meat-50') ORDER BY created_at DESC LIMIT 128")) {
                q.setString(1,p.getUniqueId().toString());
                // Rows whose quantity is not 25 or 50 are dropped here, while meatReceipt fails on
                // them.
                try (ResultSet r=q.executeQuery()) { while (r.next()) { int n=r.getInt(2); if (n==25 || n==50) rows.add(new MeatReceipt(UUID.fromString(r.getString(1)),n,r.getLong(3))); } }
            } return rows; });
    }

    /**
     * definition, kind, item and amount must all match the permission; server and role say where,
     * and to whom, the supplies are handed in.
     */
    record SupplyTask(String definition,String kind,String item,int amount,String server,String role) {}
    /**
     * kind doubles as the receipt kind, and amount as the stored listing_id that supplyReceipt
     * checks.
     */
    static final List<SupplyTask> SUPPLIES=List.of(
        new SupplyTask("POL-FREMEN-01","supply_water","jerboa_water_vial",6,"arrakis","stilgar"),
        new SupplyTask("POL-FREMEN-03","supply_sietch","farmers_bucket",1,"arrakis","stilgar"),
        new SupplyTask("POL-COMPANY-01","supply_company","spice",8,"sigma-draconis-iv","roma_atani"),
        new SupplyTask("POL-ORDOS-02","supply_ordos","refined_spice",4,"sigma-draconis-iv","roma_atani"));
    record SupplyReceipt(UUID id,String kind,long occurredAt) {}
    /**
     * spice and refined_spice reuse refineInput. farmers_bucket needs a water bucket and other
     * items a potion, each with a custom id equal to the task item, such as jerboa_water_vial on a
     * potion. Keys containing admin, matched as written, or named preview_only disqualify the
     * stack.
     */
    private static boolean supplyItem(ItemStack stack,SupplyTask task) {
        if (stack==null || stack.isEmpty() || !stack.hasItemMeta()) return false;
        PersistentDataContainer d=stack.getItemMeta().getPersistentDataContainer();
        if (d.getKeys().stream().anyMatch(k -> k.getKey().contains("admin") || k.getKey().equals("preview_only"))) return false;
        if (task.item().equals("spice")) return refineInput(stack,false);
        if (task.item().equals("refined_spice")) return refineInput(stack,true);
        return stack.getType()==(task.item().equals("farmers_bucket") ? Material.WATER_BUCKET : Material.POTION)
            && task.item().equals(d.get(EXEC_ID,PersistentDataType.STRING));
    }
    /**
     * Fails if the stored amount differs from the task's, so a receipt is reported only against
     * its own task.
     */
    private SupplyReceipt supplyReceipt(Connection c,UUID id,SupplyTask task) throws SQLException {
        try (PreparedStatement q=prepare(c,"SELECT listing_id,created_at FROM dune_exchange_inventory_ops WHERE id=?")) {
            q.setString(1,id.toString());
            try (ResultSet r=q.executeQuery()) {
                if (!r.next() || r.getInt(1)!=task.amount()) throw new SQLException("Supply receipt unavailable");
                return new SupplyReceipt(id,task.kind(),r.getLong(2));
            }
        }
    }
    /**
     * Finds the one task matching all four permission fields, requires this server and the
     * permission's role to match it, then surrenders task.amount() genuine items. For example,
     * POL-COMPANY-01 on sigma-draconis-iv for roma_atani takes 8 mined spice.
     */
    SupplyReceipt supplyTurnin(Player player,JsonObject permission) throws Exception {
        UUID request=UUID.fromString(permission.get("requestId").getAsString()); permit(player,permission,"prepare_pol_supply",request);
        SupplyTask task=SUPPLIES.stream().filter(t -> t.definition().equals(permission.get("definitionId").getAsString())
            && t.kind().equals(permission.get("kind").getAsString()) && t.item().equals(permission.get("item").getAsString())
            && t.amount()==permission.get("quantity").getAsInt()).findFirst().orElseThrow(() -> new IllegalArgumentException("Invalid mission supply instruction"));
        if (!server.equals(task.server()) || !task.role().equals(permission.get("role").getAsString()))
            throw new IllegalArgumentException("Return to the named quest contact.");
        // The fingerprint binds player, definition and amount; kind is checked separately by
        // previous.
        String fingerprint=hash(player.getUniqueId()+"\n"+task.definition()+"\n"+task.amount());
        return atomic(player,c -> {
            if (previous(c,request,player.getUniqueId(),task.kind(),fingerprint)!=null) return supplyReceipt(c,request,task);
            ItemStack[] storage=player.getInventory().getStorageContents(); int remaining=task.amount();
            for (int i=0;i<storage.length && remaining>0;i++) {
                ItemStack item=storage[i]; if (!supplyItem(item,task)) continue;
                int take=Math.min(remaining,item.getAmount()); ItemStack rest=item.clone(); rest.setAmount(item.getAmount()-take);
                storage[i]=rest.isEmpty()? null : rest; remaining-=take;
            }
            if (remaining>0) throw new IllegalArgumentException("Bring "+task.amount()+" genuine "+task.item().replace('_',' ')+". Nothing was surrendered.");
            player.getInventory().setStorageContents(storage);
            record(c,request,player.getUniqueId(),task.kind(),fingerprint,task.amount()); return supplyReceipt(c,request,task);
        });
    }
    List<SupplyReceipt> supplyReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<SupplyReceipt> rows=new ArrayList<>();
            try (PreparedStatement q=prepare(c,"SELECT id,kind,listing_id,created_at FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind IN ('supply_water','supply_sietch','supply_company','supply_ordos') ORDER BY created_at DESC LIMIT 32")) {
                q.setString(1,p.getUniqueId().toString());
                try (ResultSet r=q.executeQuery()) { while (r.next()) { String kind=r.getString(2); int amount=r.getInt(3);
                    // Keeps only kinds whose task belongs to this server, so on arrakis the
                    // supply_company and supply_ordos rows are not listed.
                    if (SUPPLIES.stream().anyMatch(t -> t.kind().equals(kind) && t.amount()==amount && t.server().equals(server)))
                        rows.add(new SupplyReceipt(UUID.fromString(r.getString(1)),kind,r.getLong(4))); } }
            } return rows; });
    }

    /**
     * Definition, item and quantity must match the permission exactly.
     */
    record CargoTask(String definition,String item,int quantity) {}
    record CargoReceipt(UUID id,String kind,String server,long occurredAt) {}
    private static final List<CargoTask> CARGO=List.of(
        new CargoTask("POL-FREMEN-02","spice",12), new CargoTask("POL-GUILD-02","spice",4),
        new CargoTask("POL-GUILD-03","refined_spice",2), new CargoTask("POL-CLAN-01","spice",4),
        new CargoTask("POL-COMPANY-02","spice",8), new CargoTask("POL-COMPANY-04","refined_spice",4));

    /**
     * Maps stored kinds with hyphens to the underscore names used in receipts; listing_id holds
     * the index of the server where the phase ran.
     */
    private CargoReceipt cargoReceipt(Connection c,UUID id,String kind) throws SQLException {
        try (PreparedStatement q=prepare(c,"SELECT listing_id,created_at FROM dune_exchange_inventory_ops WHERE id=?")) {
            q.setString(1,id.toString());
            try (ResultSet r=q.executeQuery()) {
                if (!r.next()) throw new SQLException("Cargo receipt unavailable");
                int world=r.getInt(1); if (world<0 || world>=SERVERS.size()) throw new SQLException("Invalid cargo receipt world");
                return new CargoReceipt(id,kind.equals("cargo-seal") ? "cargo_seal" : kind.equals("cargo-pickup") ? "cargo_pickup" : "cargo_deliver",SERVERS.get(world),r.getLong(2));
            }
        }
    }
    /**
     * Runs one phase of a parcel contract: seal consumes goods and usually issues a bound parcel,
     * pickup issues the parcel without consuming anything, and deliver takes the parcel back. Seal
     * and pickup run on lobby and deliver on any other server, and the permission's server must be
     * this one. Seal also requires the request id to equal the manifest id.
     */
    CargoReceipt cargo(Player p,JsonObject permission) throws Exception {
        UUID request=UUID.fromString(permission.get("requestId").getAsString()),manifest=UUID.fromString(permission.get("manifestId").getAsString());
        permit(p,permission,"prepare_pol_cargo",request);
        String phase=permission.get("phase").getAsString();
        if (!Set.of("seal","pickup","deliver").contains(phase) || !server.equals(permission.get("server").getAsString())
            || phase.equals("seal") && (!server.equals("lobby") || !request.equals(manifest))
            || phase.equals("pickup") && !server.equals("lobby")
            || phase.equals("deliver") && server.equals("lobby")) throw new IllegalArgumentException("Return to the assigned cargo contact.");
        // cargoOwnerUuid lets a seal bind the parcel to another carrier. For pickup and deliver
        // the owner must be the caller, and without the field the owner is the caller.
        UUID owner=permission.has("cargoOwnerUuid") ? UUID.fromString(permission.get("cargoOwnerUuid").getAsString()) : p.getUniqueId();
        if (!phase.equals("seal") && !owner.equals(p.getUniqueId()))
            throw new IllegalArgumentException("Only the assigned carrier may deliver the sealed parcel.");
        CargoTask task=CARGO.stream().filter(t -> t.definition().equals(permission.get("definitionId").getAsString())
            && t.item().equals(permission.get("item").getAsString()) && t.quantity()==permission.get("quantity").getAsInt())
            .findFirst().orElseThrow(() -> new IllegalArgumentException("Invalid cargo manifest"));
        boolean defer=permission.has("deferParcel") && permission.get("deferParcel").getAsBoolean();
        // Deferring the parcel at seal time, and picking it up later, are allowed only for
        // POL-COMPANY-02.
        if ((defer || phase.equals("pickup")) && !task.definition().equals("POL-COMPANY-02"))
            throw new IllegalArgumentException("Invalid recovery parcel instruction.");
        String kind="cargo-"+phase;
        // The fingerprint includes the phase and the defer flag, so the same request id cannot be
        // reused for another phase or defer choice.
        String fingerprint=hash(p.getUniqueId()+"\n"+owner+"\n"+manifest+"\n"+task.definition()+"\n"+phase+"\n"+defer);
        return atomic(p,c -> {
            if (previous(c,request,p.getUniqueId(),kind,fingerprint)!=null) return cargoReceipt(c,request,kind);
            ItemStack[] storage=p.getInventory().getStorageContents();
            if (phase.equals("seal")) {
                // This SupplyTask only feeds supplyItem, which reads its item field, so a seal
                // accepts the same genuine spice or refined spice as supply turn-ins.
                int left=task.quantity(); SupplyTask supply=new SupplyTask(task.definition(),kind,task.item(),task.quantity(),server,"edric");
                for (int i=0;i<storage.length && left>0;i++) { ItemStack item=storage[i]; if (!supplyItem(item,supply)) continue;
                    int take=Math.min(left,item.getAmount()); ItemStack rest=item.clone(); rest.setAmount(item.getAmount()-take);
                    storage[i]=rest.isEmpty()? null : rest; left-=take; }
                if (left!=0) throw new IllegalArgumentException("Bring "+task.quantity()+" genuine "+task.item().replace('_',' ')+" to seal the parcel. Nothing was surrendered.");
                // A deferred seal consumes the goods but places no parcel; a later pickup on lobby
                // places it.
                if (!defer) placeCargo(storage,task,manifest,owner);
            } else if (phase.equals("pickup")) {
                placeCargo(storage,task,manifest,owner);
            } else {
                int slot=-1;
                // The parcel must be a single paper with the matching manifest id, this player as
                // owner and the task definition; the first match is removed.
                for (int i=0;i<storage.length;i++) { ItemStack item=storage[i]; if (item==null || item.isEmpty() || item.getType()!=Material.PAPER || item.getAmount()!=1 || !item.hasItemMeta()) continue;
                    PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
                    if (manifest.toString().equals(d.get(CARGO_ID,PersistentDataType.STRING)) && p.getUniqueId().toString().equals(d.get(CARGO_OWNER,PersistentDataType.STRING)) && task.definition().equals(d.get(CARGO_TASK,PersistentDataType.STRING))) { slot=i; break; } }
                if (slot<0) throw new IllegalArgumentException("The exact original sealed parcel is required. Nothing was surrendered.");
                storage[slot]=null;
            }
            p.getInventory().setStorageContents(storage);
            // listing_id stores the index of the server where this phase ran.
            record(c,request,p.getUniqueId(),kind,fingerprint,SERVERS.indexOf(server));
            return cargoReceipt(c,request,kind);
        });
    }
    /**
     * Writes a new paper parcel into the first empty slot of the copy. During a seal, slots freed
     * by the consumed goods count as empty.
     */
    private static void placeCargo(ItemStack[] storage,CargoTask task,UUID manifest,UUID owner) {
        int slot=-1; for (int i=0;i<storage.length;i++) if (storage[i]==null || storage[i].isEmpty()) { slot=i; break; }
        if (slot<0) throw new IllegalArgumentException("Make one inventory slot available for the sealed cargo.");
        ItemStack parcel=new ItemStack(Material.PAPER); var meta=parcel.getItemMeta();
        meta.displayName(Component.text("Sealed mission cargo", NamedTextColor.GOLD));
        meta.lore(List.of(Component.text(task.quantity()+" × "+task.item().replace('_',' ')),
            Component.text("Keep this original bound parcel for its assigned destination.")));
        PersistentDataContainer d=meta.getPersistentDataContainer();
        d.set(CARGO_ID,PersistentDataType.STRING,manifest.toString());
        d.set(CARGO_OWNER,PersistentDataType.STRING,owner.toString());
        d.set(CARGO_TASK,PersistentDataType.STRING,task.definition()); parcel.setItemMeta(meta);
        storage[slot]=parcel;
    }
    /**
     * Returns the newest 128 rows; rows with an out-of-range server index are skipped.
     */
    List<CargoReceipt> cargoReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<CargoReceipt> rows=new ArrayList<>();
            try (PreparedStatement q=prepare(c,"SELECT id,kind,listing_id,created_at FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind IN ('cargo-seal','cargo-pickup','cargo-deliver') ORDER BY created_at DESC LIMIT 128")) {
                q.setString(1,p.getUniqueId().toString());
                try (ResultSet r=q.executeQuery()) { while (r.next()) { int world=r.getInt(3);
                    if (world>=0 && world<SERVERS.size()) rows.add(new CargoReceipt(UUID.fromString(r.getString(1)),r.getString(2).equals("cargo-seal") ? "cargo_seal" : r.getString(2).equals("cargo-pickup") ? "cargo_pickup" : "cargo_deliver",SERVERS.get(world),r.getLong(4))); } }
            } return rows; });
    }

    /**
     * Replaces the held original with output, consuming one dr_mark_upgrade and optionally one
     * dr_quality_upgrade template. It runs at most once per receipt from EquipmentRefits.receipt
     * and at most once a minute per player, and returns false on a replay.
     */
    boolean refit(Player p,JsonObject permission,ItemStack output) throws Exception {
        UUID request=UUID.fromString(permission.get("requestId").getAsString()); permit(p,permission,"prepare_refit",request);
        JsonObject input=permission.getAsJsonObject("snapshot"),plan=permission.getAsJsonObject("plan"),original=plan.getAsJsonObject("consume").getAsJsonObject("original");
        int slot=input.get("slot").getAsInt(); String instance=original.get("instanceId").getAsString(); int revision=original.get("revision").getAsInt();
        if (slot<0 || slot>8 || output.getAmount()!=1 || original.get("amount").getAsInt()!=1) throw new IllegalArgumentException("Surrender one original item.");
        UUID receipt=EquipmentRefits.receipt(instance,revision);
        // The fingerprint binds the snapshot fingerprint to the JSON text of the plan's output.
        String fingerprint=hash(input.get("fingerprint").getAsString()+"\n"+plan.getAsJsonObject("output"));
        LinkedHashMap<String,Integer> templates=new LinkedHashMap<>();
        for (JsonElement row:plan.getAsJsonObject("consume").getAsJsonArray("templates")) { JsonObject t=row.getAsJsonObject(); String id=t.get("id").getAsString();
            // put returns the previous value, so a second row with the same id is refused; each id
            // must ask for exactly 1.
            if (!Set.of("dr_mark_upgrade","dr_quality_upgrade").contains(id) || t.get("amount").getAsInt()!=1 || templates.put(id,1)!=null) throw new IllegalArgumentException("Invalid upgrade templates."); }
        if (!templates.containsKey("dr_mark_upgrade")) throw new IllegalArgumentException("One equipment refit template is required.");
        return atomic(p,c -> {
            if (previous(c,receipt,p.getUniqueId(),"refit",fingerprint)!=null) return false;
            try (PreparedStatement q=prepare(c,"SELECT MAX(created_at) FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind='refit'")) {
                q.setString(1,p.getUniqueId().toString());
                // MAX over no rows is SQL NULL, which wasNull detects, so a first refit is never
                // delayed. If the last refit was at t, a refit at t+59,000 ms fails and one at
                // t+60,000 ms passes.
                try (ResultSet r=q.executeQuery()) { if (r.next()) { long last=r.getLong(1); if (!r.wasNull() && last+60_000L>System.currentTimeMillis()) throw new IllegalArgumentException("Wait one minute between refits."); } }
            }
            ItemStack held=p.getInventory().getItem(slot);
            // Compares the live held item with the snapshot fingerprint through
            // EquipmentRefits.fingerprint, so any change since the menu opened stops the refit.
            if (p.getInventory().getHeldItemSlot()!=slot || held==null || held.getAmount()!=1 || !EquipmentRefits.fingerprint(held).equals(input.get("fingerprint").getAsString()))
                throw new IllegalArgumentException("Your original equipment changed. Nothing was consumed.");
            ItemStack[] storage=p.getInventory().getStorageContents();
            for (var entry:templates.entrySet()) { int needed=entry.getValue();
                // Templates are matched by smithing template type and custom id; preview-tagged
                // ones are skipped.
                for (int i=0;i<storage.length && needed>0;i++) { ItemStack item=storage[i]; if (item==null || item.getType()!=Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) continue;
                    PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
                    if (!d.has(PREVIEW) && entry.getKey().equals(d.get(EXEC_ID,PersistentDataType.STRING))) { ItemStack remainder=item.clone(); int take=Math.min(needed,remainder.getAmount()); remainder.setAmount(remainder.getAmount()-take); storage[i]=remainder.isEmpty()? null : remainder; needed-=take; }
                }
                if (needed>0) throw new IllegalArgumentException("Bring the required "+entry.getKey().replace('_',' ')+".");
            }
            // Hotbar slots 0 to 8 are the first entries of storage contents, so the held slot
            // index addresses the same slot in this copy.
            storage[slot]=output.clone(); p.getInventory().setStorageContents(storage);
            record(c,receipt,p.getUniqueId(),"refit",fingerprint,0); return true;
        });
    }

    record StarterReceipt(UUID id,String kind,String server,long occurredAt) {}
    /**
     * Returns the armour slot name of a starter piece bound to instance, or null. The slot tag
     * must be helmet, chestplate, leggings or boots, and the material name must end with it, as
     * IRON_HELMET does with helmet. A null tag fails the set check before toUpperCase runs.
     */
    static String starterSlot(ItemStack item,String instance) {
        if (item==null || item.isEmpty() || !item.hasItemMeta()) return null;
        PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
        if (!instance.equals(d.get(new NamespacedKey("welvelio","starter_instance"),PersistentDataType.STRING))) return null;
        String slot=d.get(new NamespacedKey("welvelio","starter_slot"),PersistentDataType.STRING);
        return Set.of("helmet","chestplate","leggings","boots").contains(slot==null? "" : slot) && item.getType().name().endsWith("_"+slot.toUpperCase(Locale.ROOT)) ? slot : null;
    }
    /**
     * Reads the starter_part tag, or returns null for an empty or meta-less item.
     */
    static String starterPart(ItemStack item) {
        return item==null || item.isEmpty() || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("welvelio","starter_part"),PersistentDataType.STRING);
    }
    /**
     * listing_id is the server index; kind is returned as stored, such as starter-repair or
     * research.
     */
    private StarterReceipt starterReceipt(Connection c,UUID id) throws SQLException {
        try (PreparedStatement q=prepare(c,"SELECT kind,listing_id,created_at FROM dune_exchange_inventory_ops WHERE id=?")) {
            q.setString(1,id.toString());
            try (ResultSet r=q.executeQuery()) {
                if (!r.next()) throw new SQLException("Starter receipt unavailable");
                int world=r.getInt(2); if (world<0 || world>=SERVERS.size()) throw new SQLException("Invalid starter receipt origin");
                return new StarterReceipt(id,r.getString(1),SERVERS.get(world),r.getLong(3));
            }
        }
    }
    /**
     * Consumes quantity plain samples of one listed material and, when tokenId is set, gives the
     * supplied upgrade template. The caller's instructionHash serves as the fingerprint.
     */
    StarterReceipt research(Player p,JsonObject permission,ItemStack token) throws Exception {
        UUID request=UUID.fromString(permission.get("requestId").getAsString()); permit(p,permission,"prepare_research",request);
        String fingerprint=permission.get("instructionHash").getAsString();
        if (!fingerprint.matches("[a-f0-9]{64}") || permission.getAsJsonArray("samples").size()!=1) throw new IllegalArgumentException("Invalid research instruction");
        JsonObject sample=permission.getAsJsonArray("samples").get(0).getAsJsonObject(); String material=sample.get("material").getAsString(); int quantity=sample.get("quantity").getAsInt();
        if (!Set.of("oak_log","cobblestone","coal","raw_copper","raw_iron","raw_gold","copper_ingot","iron_ingot","gold_ingot","lapis_lazuli","redstone","diamond","emerald","netherite_scrap","netherite_ingot").contains(material) || quantity<8 || quantity>64) throw new IllegalArgumentException("Invalid research samples");
        // matchMaterial accepts the lowercase names in the list, so raw_iron maps to RAW_IRON.
        Material type=Material.matchMaterial(material);
        if (permission.has("tokenId")) {
            String id=permission.get("tokenId").getAsString();
            if (!Set.of("dr_mark_upgrade","dr_quality_upgrade").contains(id) || token==null || token.getType()!=Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE || token.getAmount()!=1 || !id.equals(token.getItemMeta().getPersistentDataContainer().get(EXEC_ID,PersistentDataType.STRING))) throw new IllegalArgumentException("Registered upgrade template required");
        } else if (token!=null) throw new IllegalArgumentException("Unexpected research output");
        return atomic(p,c -> {
            if (previous(c,request,p.getUniqueId(),"research",fingerprint)!=null) return starterReceipt(c,request);
            ItemStack[] storage=p.getInventory().getStorageContents(); int remaining=quantity;
            for (int i=0;i<storage.length && remaining>0;i++) { ItemStack item=storage[i]; if (item==null || item.isEmpty() || item.getType()!=type) continue;
                PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
                // Only ordinary items count: anything with a custom id, an item tag or a preview
                // key is skipped.
                if (d.has(EXEC_ID) || d.has(ITEM) || d.has(PREVIEW)) continue;
                int take=Math.min(remaining,item.getAmount()); ItemStack next=item.clone(); next.setAmount(item.getAmount()-take); storage[i]=next.isEmpty()? null : next; remaining-=take; }
            if (remaining>0) throw new IllegalArgumentException("Bring "+quantity+" ordinary "+material.replace('_',' ')+" research samples.");
            p.getInventory().setStorageContents(storage);
            // The token is given after the samples are removed, so freed slots count as room.
            if (token!=null) { stamp.accept(token); if (!fits(p,token,1)) throw new IllegalArgumentException("Make room for your upgrade template."); give(p,token,1); }
            record(c,request,p.getUniqueId(),"research",fingerprint,SERVERS.indexOf(server)); return starterReceipt(c,request);
        });
    }
    /**
     * obtain gives the five kit items. parts swaps one plain ingredient of each part's material
     * for the four prepared parts. repair takes back the four bound armour pieces and the four
     * parts. The caller supplies instructionHash as the fingerprint, and kind is starter- plus the
     * operation.
     */
    StarterReceipt starter(Player p,JsonObject permission,List<ItemStack> kit,List<ItemStack> parts) throws Exception {
        UUID request=UUID.fromString(permission.get("requestId").getAsString()); permit(p,permission,"prepare_starter",request);
        String operation=permission.get("operation").getAsString(),kind="starter-"+operation,instance=permission.get("instanceId").getAsString();
        String fingerprint=permission.get("instructionHash").getAsString();
        if (!Set.of("obtain","parts","repair").contains(operation) || !fingerprint.matches("[a-f0-9]{64}") || kit.size()!=5 || parts.size()!=4)
            throw new IllegalArgumentException("Invalid starter instruction");
        return atomic(p,c -> {
            if (previous(c,request,p.getUniqueId(),kind,fingerprint)!=null) return starterReceipt(c,request);
            if (operation.equals("obtain")) {
                // Each kit entry is given as one item, whatever its own amount.
                for (ItemStack item:kit) { stamp.accept(item); give(p,item,1); }
            } else if (operation.equals("parts")) {
                ItemStack[] storage=p.getInventory().getStorageContents();
                for (ItemStack part:parts) { boolean consumed=false;
                    // An ingredient must be plain, with no starter_part tag, custom id or
                    // starter_instance tag; one item per part is taken from the first matching
                    // slot.
                    for (int i=0;i<storage.length;i++) { ItemStack item=storage[i]; if (item==null || item.isEmpty() || item.getType()!=part.getType() || starterPart(item)!=null) continue;
                        PersistentDataContainer d=item.getItemMeta().getPersistentDataContainer();
                        if (d.has(EXEC_ID) || d.has(new NamespacedKey("welvelio","starter_instance"))) continue;
                        ItemStack next=item.clone(); next.setAmount(item.getAmount()-1); storage[i]=next.isEmpty()? null : next; consumed=true; break; }
                    if (!consumed) throw new IllegalArgumentException("Bring one iron ingot, leather, copper ingot and quartz to prepare the four repair parts.");
                }
                p.getInventory().setStorageContents(storage);
                for (ItemStack part:parts) { stamp.accept(part); give(p,part,1); }
            } else {
                // getContents covers the armour and off-hand slots as well as storage, so worn
                // starter armour can be surrendered.
                ItemStack[] contents=p.getInventory().getContents();
                for (String slot:List.of("helmet","chestplate","leggings","boots")) { boolean consumed=false;
                    // Each armour slot name is taken once, from the first piece bound to this
                    // instance.
                    for (int i=0;i<contents.length;i++) if (slot.equals(starterSlot(contents[i],instance))) { contents[i]=null; consumed=true; break; }
                    if (!consumed) throw new IllegalArgumentException("Bring all four original bound starter armour pieces. Replacement or preview armour cannot be surrendered.");
                }
                // Consume one of each prepared part from anywhere in the inventory.
                for (ItemStack part:parts) { String wanted=starterPart(part); boolean consumed=false;
                    for (int i=0;i<contents.length;i++) { ItemStack item=contents[i]; if (!wanted.equals(starterPart(item)) || item.getType()!=part.getType()) continue;
                        ItemStack next=item.clone(); next.setAmount(item.getAmount()-1); contents[i]=next.isEmpty()? null : next; consumed=true; break; }
                    if (!consumed) throw new IllegalArgumentException("Bring all four prepared repair parts.");
                }
                p.getInventory().setContents(contents);
            }
            record(c,request,p.getUniqueId(),kind,fingerprint,SERVERS.indexOf(server)); return starterReceipt(c,request);
        });
    }
    List<StarterReceipt> starterReceipts(Player p) throws Exception {
        return atomic(p,c -> { ArrayList<StarterReceipt> rows=new ArrayList<>();
            // starter-parts receipts are not listed here.
            try (PreparedStatement q=prepare(c,"SELECT id FROM dune_exchange_inventory_ops WHERE actor_uuid=? AND kind IN ('starter-obtain','starter-repair','research') ORDER BY created_at DESC LIMIT 128")) {
                q.setString(1,p.getUniqueId().toString());
                try (ResultSet r=q.executeQuery()) { while (r.next()) rows.add(starterReceipt(c,UUID.fromString(r.getString(1)))); }
            } return rows; });
    }

    /**
     * Stores the receipt with created_at in epoch milliseconds; what listing_id means depends on
     * kind.
     */
    private static void record(Connection c,UUID id,UUID actor,String kind,String fingerprint,long listing) throws SQLException {
        try (PreparedStatement q=prepare(c,"INSERT INTO dune_exchange_inventory_ops(id,actor_uuid,kind,fingerprint,listing_id,created_at) VALUES(?,?,?,?,?,?)")) {
            q.setString(1,id.toString()); q.setString(2,actor.toString()); q.setString(3,kind); q.setString(4,fingerprint); q.setLong(5,listing); q.setLong(6,System.currentTimeMillis()); q.executeUpdate();
        }
    }
    /**
     * Estimates room for amount units: each empty slot adds a full stack, and each similar stack
     * adds its free space. With a max stack of 64 and amount 100, a similar stack of 40 leaves 76,
     * one empty slot leaves 12, and a second empty slot goes negative and returns true. Only main
     * storage counts.
     */
    static boolean fits(Player player,ItemStack unit,int amount) {
        long remaining=amount;
        for (ItemStack current:player.getInventory().getStorageContents()) {
            if (current==null || current.isEmpty()) remaining-=unit.getMaxStackSize();
            else if (current.isSimilar(unit)) remaining-=Math.max(0,unit.getMaxStackSize()-current.getAmount());
            if (remaining<=0) return true;
        } return false;
    }
    /**
     * Adds quantity in stacks of at most the max stack size, so 100 with a max of 64 goes in as 64
     * then 36; any leftover from addItem throws.
     */
    private static void give(Player player,ItemStack unit,int quantity) {
        while (quantity>0) { ItemStack stack=unit.clone(); int n=Math.min(quantity,unit.getMaxStackSize()); stack.setAmount(n);
            if (!player.getInventory().addItem(stack).isEmpty()) throw new IllegalArgumentException("Inventory changed. The item transaction was rolled back."); quantity-=n; }
    }

    private ItemDesignPreview itemDesigner;
    private File websiteBridge;
    /**
     * Must be called before any HQ1 payload is decoded, since decodeListing reads both fields for
     * such rows.
     */
    void configureHQ(ItemDesignPreview itemDesigner,File websiteBridge) { this.itemDesigner=itemDesigner; this.websiteBridge=websiteBridge; }

    // HQ1 payloads are verified with the website bridge secret and rebuilt by
    // the item designer; other rows still use the ordinary stack decoder.
    private ItemStack decodeListing(String material,String payload) {
        // The secret is loaded from the bridge file on every HQ1 decode, and the length limit
        // matches the ordinary payload limit.
        if (payload!=null && payload.startsWith("HQ1.")) {
            if (payload.length()>65_536) throw new IllegalArgumentException("This item is too large for the Exchange.");
            String secret=YamlConfiguration.loadConfiguration(websiteBridge).getString("secret","");
            ItemStack item=itemDesigner.issueFromHQ(HQExchangeItem.verified(payload,secret));
            // The issued item is returned as built; only decode forces the amount to 1.
            if (item.isEmpty() || !item.getType().name().equals(material)) throw new IllegalArgumentException("The stored item does not match its listing.");
            return item;
        }
        return decode(material,payload);
    }

    /**
     * Builds a display item from a listing JSON row; a missing or JSON null payload takes the
     * material-only path.
     */
    ItemStack icon(JsonObject row) {
        ItemStack item=decodeListing(row.get("material").getAsString(),row.has("payload") && !row.get("payload").isJsonNull()?row.get("payload").getAsString():null);
        stamp.accept(item); return item;
    }
}
