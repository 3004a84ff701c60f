/*
 * Stamps item stacks with grade data (quality, mark, item class and a policy tag) in their
 * persistent data container, and usually adds a coloured grade header to their lore. Handlers for
 * item-producing events, such as smelting, crafting, loot and drops, stamp the new stack directly.
 * Handlers for player inventory activity call later, which queues a next-tick pass over the
 * player's inventory, open top inventory and cursor. At server load, vanilla crafting recipes are
 * resolved into craftingGrades, and native cooking recipes are rebuilt so their results and exact
 * inputs match stamped stacks. The grade caches and the pending set are shared by all of these
 * paths.
 */
package com.welvelio.jarvis;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.event.player.PlayerStonecutterRecipeSelectEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** S1 PDC stamp. */
final class ItemMetadataOverlay implements Listener {
	/**
	 * QUALITY, MARK, CLASS and POLICY are overwritten on every stamped stack; the POLICY value is
	 * what lets a later stamp read the stored grade back as a fallback.
	 */
	static final NamespacedKey QUALITY = new NamespacedKey("welvelio", "quality");
	/**
	 * Written as a string, but stamp also reads an INTEGER under this key from older stacks.
	 */
	static final NamespacedKey MARK = new NamespacedKey("welvelio", "equipment_mark");
	static final NamespacedKey CLASS = new NamespacedKey("welvelio", "item_class");
	static final NamespacedKey POLICY = new NamespacedKey("welvelio", "metadata_policy");
	/**
	 * Read only: its string value picks the template, the ecology model and the special cases in
	 * stamp.
	 */
	private static final NamespacedKey ENGINE_ID = new NamespacedKey("executableitems", "ei-id");
	/**
	 * stamp writes values such as "menu_opener", "stillsuit", "shovel" and "spice" here; a
	 * non-null value also stops the material and crafting grade lookups.
	 */
	private static final NamespacedKey LEGACY_ID = new NamespacedKey("welvelio", "item");
	/**
	 * Holds the plain text of the header line stamp last added, so the next stamp can find and
	 * remove that line instead of stacking a second header.
	 */
	private static final NamespacedKey HEADER = new NamespacedKey("welvelio", "metadata_lore_header");

	private final Plugin plugin;
	private final ItemMetadataPolicy policy;
	/**
	 * nativeGrades fills lazily, one entry per material; craftingGrades stays empty until
	 * craftingRecipes runs at server load, so earlier stamps fall through to other sources.
	 */
	private final Map<Material, ItemMetadataPolicy.Grade> nativeGrades = new EnumMap<>(Material.class),
			craftingGrades = new EnumMap<>(Material.class);
	/**
	 * UUIDs of players with a queued pass; touched only from event handlers and scheduled tasks,
	 * which all run on the server's main thread.
	 */
	private final Set<UUID> pending = new HashSet<>();

	/**
	 * The policy is loaded before the listener is registered, so no handler can run without it; an
	 * IOException from the bundled resource aborts construction. Players already online get a pass
	 * immediately.
	 */
	ItemMetadataOverlay(Plugin plugin) throws IOException {
		this.plugin = plugin;
		policy = new ItemMetadataPolicy(plugin.getResource("item-templates.json"));
		Bukkit.getPluginManager().registerEvents(this, plugin);
		for (Player p : Bukkit.getOnlinePlayers())
			later(p);
	}

	/**
	 * When add returns false a task is already queued, so a burst of events in one tick collapses
	 * into a single pass. The id is removed before the work, so events during or after the pass
	 * queue a new one.
	 */
	private void later(Player p) {
		if (!pending.add(p.getUniqueId()))
			return;
		Bukkit.getScheduler().runTask(plugin, () -> {
			pending.remove(p.getUniqueId());
			if (!p.isOnline())
				return;
			inventory(p.getInventory());
			inventory(p.getOpenInventory().getTopInventory());
			// The cursor stack is written back only when stamp reports a change.
			ItemStack cursor = p.getItemOnCursor();
			if (stamp(cursor))
				p.setItemOnCursor(cursor);
		});
	}
	/**
	 * Inventories whose holder is not an entity, block state or double chest are skipped;
	 * inventories with no holder are processed.
	 */
	private void inventory(Inventory i) {
		InventoryHolder owner = i.getHolder();
		if (owner != null && !(owner instanceof Entity) && !(owner instanceof BlockState)
				&& !(owner instanceof DoubleChest))
			return;
		for (int s = 0; s < i.getSize(); s++) {
			ItemStack item = i.getItem(s);
			if (stamp(item))
				i.setItem(s, item);
			// Stacks accepted by WeirdingModule.module are split into singles across empty slots.
			// For example, amount 3 with two free slots leaves three singles; with one free slot,
			// the original keeps 2. The placed singles are visited again if their slot comes
			// later.
			if (WeirdingModule.module(item) && item.getAmount() > 1) {
				while (item.getAmount() > 1) {
					int free = i.firstEmpty();
					if (free < 0)
						break;
					ItemStack single = item.clone();
					single.setAmount(1);
					i.setItem(free, single);
					item.setAmount(item.getAmount() - 1);
				}
				i.setItem(s, item);
			}
		}
	}

	/**
	 * The RARITY component of a fresh stack is mapped by the policy. A stack without one is
	 * treated as "COMMON", and each material is computed once.
	 */
	private ItemMetadataPolicy.Grade nativeGrade(Material material) {
		return nativeGrades.computeIfAbsent(material, m -> {
			ItemRarity rarity = new ItemStack(m).getData(DataComponentTypes.RARITY);
			return policy.nativeGrade(rarity == null ? "COMMON" : rarity.name());
		});
	}

	/**
	 * Edits the stack in place and returns true when the caller must write it back. meta is a
	 * copy, so nothing takes effect until setItemMeta.
	 */
	boolean stamp(ItemStack item) {
		if (item == null || item.isEmpty() || !item.getType().isItem())
			return false;
		ItemMeta meta = item.getItemMeta();
		if (meta == null)
			return false;
		PersistentDataContainer data = meta.getPersistentDataContainer();
		// A blaze rod with this marker is emptied to amount 0 and reported as changed, so callers
		// writing it back clear the slot.
		if (item.getType() == Material.BLAZE_ROD
				&& data.has(new NamespacedKey("dunecore", "admin_rod"), PersistentDataType.BYTE)) {
			item.setAmount(0);
			return true;
		}
		String engine = data.get(ENGINE_ID, PersistentDataType.STRING),
				legacy = data.get(LEGACY_ID, PersistentDataType.STRING);
		if (engine != null) {
			// Ecology items get their own client model only while on their expected base material.
			String expected = switch (engine) {
				case "jerboa_raw_meat" -> "RABBIT";
				case "jerboa_cooked_meat" -> "COOKED_RABBIT";
				case "jerboa_hide" -> "RABBIT_HIDE";
				case "jerboa_stew" -> "RABBIT_STEW";
				case "jerboa_water_vial", "blood_vial", "water_of_life" -> "POTION";
				case "farmers_bucket" -> "WATER_BUCKET";
				case "dunesponge" -> "SPONGE";
				case "dunesponge_filled" -> "WET_SPONGE";
				case "jerboa_egg", "chukka_egg" -> "EGG";
				case "chukka_raw_meat" -> "CHICKEN";
				case "chukka_cooked_meat" -> "COOKED_CHICKEN";
				default -> null;
			};
			// For example, "jerboa_hide" on RABBIT_HIDE gets model welvelio:ecology/jerboa_hide.
			// Ids not in the switch give null, which never matches, and a mismatched material
			// keeps its current model.
			if (item.getType().name().equals(expected))
				meta.setItemModel(new NamespacedKey("welvelio", "ecology/" + engine));
		}
		// Food values are overridden only when the engine id sits on its matching base material.
		if ("jerboa_cooked_meat".equals(engine) && item.getType() == Material.COOKED_RABBIT) {
			var food = meta.getFood();
			food.setNutrition(6);
			food.setSaturation(14.4f);
			food.setCanAlwaysEat(false);
			meta.setFood(food);
		}
		if ("chukka_cooked_meat".equals(engine) && item.getType() == Material.COOKED_CHICKEN) {
			var food = meta.getFood();
			food.setNutrition(6);
			food.setSaturation(9.2f);
			food.setCanAlwaysEat(false);
			meta.setFood(food);
		}
		if ("chukka_raw_meat".equals(engine) && item.getType() == Material.CHICKEN) {
			var food = meta.getFood();
			food.setNutrition(2);
			food.setSaturation(1.2f);
			food.setCanAlwaysEat(false);
			meta.setFood(food);
		}
		if ("jerboa_water_vial".equals(engine) && item.getType() == Material.POTION)
			meta.setMaxStackSize(16);
		// Besides the name, single-stack size and a 3-second shared cooldown, this removes a lore
		// line reading "COMMON | MK I".
		if ("jerboa_egg".equals(engine) && item.getType() == Material.EGG) {
			meta.displayName(Component.text("Weirding Module", NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
			meta.setMaxStackSize(1);
			var cooldown = meta.getUseCooldown();
			cooldown.setCooldownSeconds(3f);
			cooldown.setCooldownGroup(new NamespacedKey("welvelio", "weirding_module"));
			meta.setUseCooldown(cooldown);
			ArrayList<Component> lines = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
			lines.removeIf(line -> PlainTextComponentSerializer.plainText().serialize(line).trim().equals("COMMON | MK I"));
			meta.lore(lines);
		}
		// Change the type in place so the original item's PDC is kept.
		boolean converted = "dr_imperial_codex".equals(engine) && item.getType() == Material.COMPASS;
		// The converted flag forces a write-back later even if the new meta compares equal. meta
		// and data are re-read so later writes target the PAPER stack's meta.
		if (converted) {
			item.setType(Material.PAPER);
			meta = item.getItemMeta();
			data = meta.getPersistentDataContainer();
		}
		if ("dr_imperial_codex".equals(engine))
			data.set(LEGACY_ID, PersistentDataType.STRING, "menu_opener");
		// The stillsuit marker needs an engine id. The shovel rule below can also apply to plain
		// stacks through their stored quality, mark, class and policy values.
		if (engine != null && policy.stillsuit(engine, item.getType().name())) {
			data.set(LEGACY_ID, PersistentDataType.STRING, "stillsuit");
		}
		if (policy.spiceShovel(engine == null ? "" : engine, item.getType().name())
				|| policy.previousKitShovel(item.getType().name(),
						data.get(QUALITY, PersistentDataType.STRING), data.get(MARK, PersistentDataType.STRING),
						data.get(CLASS, PersistentDataType.STRING), data.get(POLICY, PersistentDataType.STRING))) {
			// Setting legacy here keeps the stack out of the material and crafting grade lookups
			// below.
			legacy = "shovel";
			data.set(LEGACY_ID, PersistentDataType.STRING, legacy);
		}
		// The meta is rebuilt from a blank ORANGE_DYE meta, so of the old data only the origin
		// world survives. Clearing engine makes the grade come from the "spice" template.
		if (ExchangeInventory.rawSpice(item)) {
			String origin = data.get(ItemOrigin.WORLD, PersistentDataType.STRING);
			meta = new ItemStack(Material.ORANGE_DYE).getItemMeta();
			data = meta.getPersistentDataContainer();
			if (origin != null)
				data.set(ItemOrigin.WORLD, PersistentDataType.STRING, origin);
			engine = null;
			legacy = "spice";
			data.set(LEGACY_ID, PersistentDataType.STRING, legacy);
			meta.setMaxStackSize(64);
			meta.displayName(Component.text("Melange Spice", NamedTextColor.GREEN)
					.decoration(TextDecoration.ITALIC, false));
			meta.lore(List.of(Component.text("Harvested from the sands of Arrakis.", NamedTextColor.GRAY)
					.decoration(TextDecoration.ITALIC, true)));
		}
		// Sources are tried in order: engine template, spice template, then (only for stacks with
		// neither id) material grade and crafting grade, then the stored grade, then native
		// rarity.
		ItemMetadataPolicy.Grade grade = engine == null ? null : policy.template(engine, item.getType().name());
		if (grade == null && "spice".equals(legacy))
			grade = policy.template("spice", item.getType().name());
		if (grade == null && engine == null && legacy == null)
			grade = policy.materialGrade(item.getType().name());
		if (grade == null && engine == null && legacy == null)
			grade = craftingGrades.get(item.getType());
		// The stored mark may be a string or an older integer. If neither exists, the text "null"
		// is passed, and any RuntimeException from Grade leaves grade null for the native
		// fallback.
		if (grade == null && "s1-item-metadata-v1".equals(data.get(POLICY, PersistentDataType.STRING))) {
			String mark = data.has(MARK, PersistentDataType.STRING) ? data.get(MARK, PersistentDataType.STRING) : null;
			Integer oldMark = data.has(MARK, PersistentDataType.INTEGER) ? data.get(MARK, PersistentDataType.INTEGER) : null;
			try {
				grade = new ItemMetadataPolicy.Grade(data.get(QUALITY, PersistentDataType.STRING),
						mark != null ? mark : String.valueOf(oldMark), data.get(CLASS, PersistentDataType.STRING));
			} catch (RuntimeException ignored) {}
		}
		if (grade == null)
			grade = nativeGrade(item.getType());
		data.set(QUALITY, PersistentDataType.STRING, grade.quality());
		data.set(MARK, PersistentDataType.STRING, grade.mark());
		data.set(CLASS, PersistentDataType.STRING, grade.itemClass());
		data.set(POLICY, PersistentDataType.STRING, "s1-item-metadata-v1");
		// The header is skipped for stacks with an EquipmentRefits.ORG value, for the two upgrade
		// ids, and for armour ids such as "dr_s1_rare_mk2_helmet", which the pattern matches.
		if (!data.has(EquipmentRefits.ORG, PersistentDataType.STRING)
				&& !Set.of("dr_mark_upgrade", "dr_quality_upgrade").contains(engine == null ? "" : engine)
				&& (engine == null || !engine.matches(
						"dr_s1_(?:common|uncommon|rare|very_rare|legendary|mythic)_mk[0-9]+_(?:helmet|chestplate|leggings|boots)"))) {
			String previous = data.get(HEADER, PersistentDataType.STRING);
			ArrayList<Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
			// Only a first line matching the stored label is treated as the old header, together
			// with one blank spacer below it.
			if (previous != null && !lore.isEmpty() && PlainTextComponentSerializer.plainText().serialize(lore.getFirst()).equals(previous)) {
				lore.removeFirst();
				if (!lore.isEmpty() && PlainTextComponentSerializer.plainText().serialize(lore.getFirst()).isBlank())
					lore.removeFirst();
			}
			String visible = grade.label();
			// An engine item whose lore already shows the label gets no header. HEADER is cleared
			// so a later pass will not strip a line it did not add.
			if (engine != null && lore.stream().anyMatch(line -> PlainTextComponentSerializer.plainText().serialize(line).trim().equals(visible))) {
				data.remove(HEADER);
				meta.lore(lore);
				ItemOrigin.decorate(meta);
				// An unchanged meta returns false so callers skip needless writes.
				if (!converted && meta.equals(item.getItemMeta()))
					return false;
				item.setItemMeta(meta);
				return true;
			}
			// Relic uses "&6" with the legendary shade. A label such as "COMMON | MK I" splits
			// into "COMMON" (bold, quality colour) and "MK I" (italic, shade).
			String colour = grade.quality().equals("relic") ? "&6" : EquipmentLoreStyle.colour(grade.quality());
			String shade = grade.quality().equals("relic") ? EquipmentLoreStyle.shade("legendary") : EquipmentLoreStyle.shade(grade.quality());
			String[] parts = visible.split(" \\| ", 2);
			// The blank line is inserted first, and the header goes above it, giving header,
			// blank, then the rest.
			lore.addFirst(Component.empty());
			lore.addFirst(LorePanels.LEGACY.deserialize(colour + "&l" + parts[0] + " &r&8| " + shade + "&o" + parts[1])
					.decoration(TextDecoration.ITALIC, false));
			data.set(HEADER, PersistentDataType.STRING, visible);
			meta.lore(lore);
			ItemOrigin.decorate(meta);
			if (!converted && meta.equals(item.getItemMeta()))
				return false;
			item.setItemMeta(meta);
			return true;
		}
		// Stacks that get no header still receive the origin decoration.
		ItemOrigin.decorate(meta);
		if (!converted && meta.equals(item.getItemMeta()))
			return false;
		item.setItemMeta(meta);
		return true;
	}

	/**
	 * Every cooking recipe goes into originals, and a matching entry goes into replacements in the
	 * same order. The whole set is removed and re-added together, keeping recipe order.
	 */
	void cookingRecipes() {
		ArrayList<CookingRecipe<?>> originals = new ArrayList<>(), replacements = new ArrayList<>();
		boolean changed = false;
		for (Iterator<Recipe> iterator = Bukkit.recipeIterator(); iterator.hasNext();) {
			Recipe recipe = iterator.next();
			if (!(recipe instanceof CookingRecipe<?> cooking))
				continue;
			originals.add(cooking);
			CookingRecipe<?> replacement = cooking;
			if (cooking instanceof FurnaceRecipe || cooking instanceof SmokingRecipe
					|| cooking instanceof BlastingRecipe || cooking instanceof CampfireRecipe) {
				ItemStack result = cooking.getResult().clone();
				ItemOrigin.created(result);
				// True if stamp changed the result or the origin marker alone changed it.
				boolean resultChanged = stamp(result) || !result.equals(cooking.getResult());
				RecipeChoice input = cooking.getInputChoice();
				boolean inputChanged = false;
				if (input instanceof RecipeChoice.ExactChoice exact) {
					ArrayList<ItemStack> choices = new ArrayList<>();
					for (ItemStack choice : exact.getChoices()) {
						ItemStack stamped = choice.clone();
						inputChanged |= stamp(stamped);
						choices.add(stamped);
						// Also accept the input as stamped with each homeworld origin.
						for (String homeworld : List.of("lobby", "arrakis", "caladan", "giedi-prime",
								"kaitain", "sigma-draconis-iv")) {
							// The world origin is removed, then set to this homeworld, and the
							// stack is stamped again; the variant is kept only if it differs from
							// the base choice. That is up to six extra choices per original.
							ItemStack future = stamped.clone();
							ItemMeta fm = future.getItemMeta();
							fm.getPersistentDataContainer().remove(ItemOrigin.WORLD);
							future.setItemMeta(fm);
							ItemOrigin.created(future, homeworld);
							stamp(future);
							if (!future.isSimilar(stamped)) {
								choices.add(future);
								inputChanged = true;
							}
						}
					}
					if (inputChanged)
						input = new RecipeChoice.ExactChoice(choices);
				}
				if (resultChanged || inputChanged) {
					replacement = copyCooking(cooking, result, input);
					changed = true;
				}
			}
			replacements.add(replacement);
		}
		// If no result or input differs, registered recipes are left alone.
		if (!changed)
			return;
		// If the replacement fails, the original recipes are put back.
		try {
			replaceCooking(originals, replacements);
		} catch (RuntimeException failure) {
			// The restore removes the same keys and re-adds the originals. A restore failure is
			// attached as suppressed, and the exception propagates out of serverLoaded.
			try {
				replaceCooking(originals, originals);
			} catch (RuntimeException restore) {
				failure.addSuppressed(restore);
			}
			throw new IllegalStateException("Cannot align native cooking metadata", failure);
		}
		plugin.getLogger().info("Native cooking results aligned with item metadata; custom recipe order retained.");
	}

	/**
	 * Every original key is removed before any replacement is added, because both lists share
	 * keys. The first rejected recipe throws and leaves the later ones unadded.
	 */
	private static void replaceCooking(List<CookingRecipe<?>> originals, List<CookingRecipe<?>> replacements) {
		for (CookingRecipe<?> recipe : originals)
			Bukkit.removeRecipe(recipe.getKey());
		for (CookingRecipe<?> recipe : replacements)
			if (!Bukkit.addRecipe(recipe))
				throw new IllegalStateException("Cooking recipe rejected: " + recipe.getKey());
	}

	/**
	 * Keeps key, experience, cooking time, group and category. Only the four types accepted in
	 * cookingRecipes reach this.
	 */
	private static CookingRecipe<?> copyCooking(CookingRecipe<?> source, ItemStack result, RecipeChoice input) {
		CookingRecipe<?> copied = source instanceof FurnaceRecipe
				? new FurnaceRecipe(source.getKey(), result, input, source.getExperience(), source.getCookingTime())
				: source instanceof SmokingRecipe
						? new SmokingRecipe(source.getKey(), result, input, source.getExperience(), source.getCookingTime())
						: source instanceof BlastingRecipe
								? new BlastingRecipe(source.getKey(), result, input, source.getExperience(), source.getCookingTime())
								: source instanceof CampfireRecipe
										? new CampfireRecipe(source.getKey(), result, input,
												source.getExperience(), source.getCookingTime())
										: null;
		if (copied == null)
			throw new IllegalArgumentException("Unsupported native cooking recipe");
		copied.setGroup(source.getGroup());
		copied.setCategory(source.getCategory());
		return copied;
	}

	/**
	 * Anything other than a MaterialChoice gives an empty set, which excludes that recipe in
	 * craftingRecipes.
	 */
	private static Set<String> materials(RecipeChoice choice) {
		if (choice instanceof RecipeChoice.MaterialChoice material)
			return new HashSet<>(material.getChoices().stream().map(Enum::name).toList());
		return Set.of();
	}

	/**
	 * The baseline is each item material's native mark parsed as an integer. fixed holds
	 * material-policy marks, except "infinite", and those materials keep their policy grade.
	 */
	private void craftingRecipes() {
		Map<String, Integer> baseline = new HashMap<>(), fixed = new HashMap<>();
		ArrayList<CraftingGrades.Recipe> recipes = new ArrayList<>();
		for (Material material : Material.values()) {
			if (!material.isItem() || material.isAir())
				continue;
			baseline.put(material.name(), Integer.parseInt(nativeGrade(material).mark()));
			ItemMetadataPolicy.Grade grade = policy.materialGrade(material.name());
			if (grade != null && !grade.mark().equals("infinite"))
				fixed.put(material.name(), Integer.parseInt(grade.mark()));
		}
		for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext();) {
			Recipe recipe = it.next();
			// A recipe is kept if it is Keyed and either in the "minecraft" namespace or a
			// stonecutting recipe whose result has no item meta.
			if (!(recipe instanceof Keyed keyed) || !keyed.getKey().getNamespace().equals("minecraft")
					&& !(recipe instanceof StonecuttingRecipe && !recipe.getResult().hasItemMeta()))
				continue;
			List<RecipeChoice> inputs;
			if (recipe instanceof ShapedRecipe shaped)
				inputs = new ArrayList<>(shaped.getChoiceMap().values());
			else if (recipe instanceof ShapelessRecipe shapeless)
				inputs = shapeless.getChoiceList();
			else if (recipe instanceof StonecuttingRecipe stone)
				inputs = List.of(stone.getInputChoice());
			else if (recipe instanceof SmithingTransformRecipe smith)
				inputs = List.of(smith.getBase(), smith.getAddition(), smith.getTemplate());
			else
				continue;
			// Null inputs are dropped. A recipe is kept only if it has inputs and every input is a
			// MaterialChoice.
			List<Set<String>> choices = inputs.stream().filter(Objects::nonNull).map(ItemMetadataOverlay::materials).toList();
			if (!choices.isEmpty() && choices.stream().noneMatch(Set::isEmpty))
				recipes.add(new CraftingGrades.Recipe(recipe.getResult().getType().name(), choices));
		}
		Map<String, Integer> resolved = CraftingGrades.resolve(baseline, fixed, recipes);
		craftingGrades.clear();
		// Resolved marks become "resource"-class grades, except for materials in fixed.
		resolved.forEach((name, mark) -> {
			if (!fixed.containsKey(name))
				craftingGrades.put(Material.valueOf(name),
						new ItemMetadataPolicy.Grade(CraftingGrades.quality(mark), String.valueOf(mark), "resource"));
		});
	}

	// Recipes are read once the server has finished loading.
	@EventHandler(priority = EventPriority.MONITOR)
	public void serverLoaded(ServerLoadEvent e) {
		// Crafting grades come first, because stamp calls inside cookingRecipes read
		// craftingGrades.
		craftingRecipes();
		cookingRecipes();
		for (Player p : Bukkit.getOnlinePlayers())
			later(p);
	}

	/**
	 * Inventory-related handlers only queue later, so the pass sees the inventory after the event
	 * has been applied on the next tick.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void join(PlayerJoinEvent e) {
		later(e.getPlayer());
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void open(InventoryOpenEvent e) {
		if (e.getPlayer() instanceof Player p)
			later(p);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void close(InventoryCloseEvent e) {
		if (e.getPlayer() instanceof Player p)
			later(p);
	}

	/**
	 * ignoreCancelled skips clicks and drags that did not change anything.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void click(InventoryClickEvent e) {
		if (e.getWhoClicked() instanceof Player p)
			later(p);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void drag(InventoryDragEvent e) {
		if (e.getWhoClicked() instanceof Player p)
			later(p);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void held(PlayerItemHeldEvent e) {
		later(e.getPlayer());
	}

	/**
	 * Stamped before the entity appears; written back only when stamp reports a change.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void spawned(ItemSpawnEvent e) {
		ItemStack item = e.getEntity().getItemStack();
		if (stamp(item))
			e.getEntity().setItemStack(item);
	}

	// Re-stamps spice item entities as they are added to the world.
	@EventHandler(priority = EventPriority.MONITOR)
	public void loaded(EntityAddToWorldEvent e) {
		// Only orange dye stacks already marked "spice" are considered; other entities are
		// ignored.
		if (e.getEntity() instanceof Item entity) {
			ItemStack stack = entity.getItemStack();
			if (stack.getType() == Material.ORANGE_DYE
					&& "spice".equals(stack.getItemMeta().getPersistentDataContainer().get(LEGACY_ID,
							PersistentDataType.STRING))
					&& stamp(stack))
				entity.setItemStack(stack);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void pickup(EntityPickupItemEvent e) {
		if (e.getEntity() instanceof Player p)
			later(p);
	}

	// Both inventories are stamped on the next tick after the move.
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void moved(InventoryMoveItemEvent e) {
		// The pass is deferred so it sees both inventories after the transfer.
		Bukkit.getScheduler().runTask(plugin,
				() -> {
					inventory(e.getSource());
					inventory(e.getDestination());
				});
	}

	/**
	 * The result is set back whether or not stamp changed it, so the origin mark is always
	 * applied.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void smelt(FurnaceSmeltEvent e) {
		ItemStack result = e.getResult().clone();
		ItemOrigin.created(result);
		stamp(result);
		e.setResult(result);
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void craft(PrepareItemCraftEvent e) {
		// The result is null when the grid matches no recipe.
		ItemStack result = e.getInventory().getResult();
		if (result != null) {
			result = result.clone();
			ItemOrigin.created(result);
			stamp(result);
			e.getInventory().setResult(result);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void stonecut(PlayerStonecutterRecipeSelectEvent e) {
		StonecuttingRecipe source = e.getStonecuttingRecipe();
		ItemStack result = source.getResult().clone();
		ItemOrigin.created(result);
		stamp(result);
		// A new recipe with the same key, input and group replaces the selected one, so only the
		// result differs.
		StonecuttingRecipe recipe = new StonecuttingRecipe(source.getKey(), result, source.getInputChoice());
		recipe.setGroup(source.getGroup());
		e.setStonecuttingRecipe(recipe);
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void died(EntityDeathEvent e) {
		EntityEquipment equipment = e.getEntity().getEquipment();
		ArrayList<ItemStack> carried = new ArrayList<>();
		if (equipment != null) {
			carried.addAll(Arrays.asList(equipment.getArmorContents()));
			carried.add(equipment.getItemInMainHand());
			carried.add(equipment.getItemInOffHand());
		}
		// For non-player entities, drops similar to an equipped item keep their existing origin,
		// and other drops are marked as created; player drops keep theirs. For example, a zombie's
		// held sword keeps its origin while its other drops are marked. Drops are edited in place.
		for (ItemStack item : e.getDrops()) {
			if (!(e.getEntity() instanceof Player)
					&& carried.stream().noneMatch(old -> old != null && !old.isEmpty() && old.isSimilar(item)))
				ItemOrigin.created(item);
			stamp(item);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void fish(PlayerFishEvent e) {
		// Only an actual catch with an item entity is stamped.
		if (e.getState() == PlayerFishEvent.State.CAUGHT_FISH && e.getCaught() instanceof Item caught) {
			ItemStack item = caught.getItemStack();
			ItemOrigin.created(item);
			stamp(item);
			caught.setItemStack(item);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void mined(BlockDropItemEvent e) {
		if (e.getBlockState() instanceof Container)
			return; // container drops are left untouched
		// Each dropped entity's stack is marked, stamped and set back.
		for (Item entity : e.getItems()) {
			ItemStack item = entity.getItemStack();
			ItemOrigin.created(item);
			stamp(item);
			entity.setItemStack(item);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void loot(LootGenerateEvent e) {
		// Loot stacks are edited in place in the generated list.
		for (ItemStack item : e.getLoot()) {
			ItemOrigin.created(item);
			stamp(item);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void campfire(BlockCookEvent e) {
		// Like smelt, the stamped clone replaces the result unconditionally.
		ItemStack item = e.getResult().clone();
		ItemOrigin.created(item);
		stamp(item);
		e.setResult(item);
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void smith(PrepareSmithingEvent e) {
		// Null when the smithing inputs form no recipe.
		ItemStack item = e.getResult();
		if (item != null) {
			item = item.clone();
			ItemOrigin.created(item);
			stamp(item);
			e.setResult(item);
		}
	}

	// Creative inventory changes are stamped on the next tick.
	@EventHandler(priority = EventPriority.MONITOR)
	public void creative(InventoryCreativeEvent e) {
		if (e.getWhoClicked() instanceof Player p)
			later(p);
	}

}
