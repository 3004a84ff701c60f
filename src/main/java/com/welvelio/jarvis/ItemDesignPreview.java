/*
 * Turns a saved design payload, a design object plus its template, into an ItemStack in three
 * modes that all go through render: a player's draft preview, an issued kit item, and an HQ-issued
 * item. render checks the design against the grade ItemMetadataPolicy gives for the template, then
 * applies material, optional armour trim, item models, enchantments within the template bounds and
 * persistent data tags, and finally writes a display name and a lore panel whose rows sit in
 * numbered lanes. Previews carry a preview_only tag; issued items carry grade tags, are limited to
 * certain item classes, rockets and upgrade templates, and are then marked through
 * ItemOrigin.created. Every entry point requires the server thread, and rejected input raises
 * exceptions whose messages are worded for the user.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Builds preview and issued items from saved item designs. */
final class ItemDesignPreview {
 private final ItemMetadataPolicy policy;

ItemDesignPreview(ItemMetadataPolicy policy) {
	this.policy = policy;
}

/**
 * With assets, LorePanels.row draws a panel row keyed by quality index and lane; without them the
 * legacy &-coded text is parsed and italics are turned off.
 */
private Component line(int quality,int kind,String text,boolean assets) {
	return assets ? LorePanels.row(quality,kind,text) : LorePanels.LEGACY.deserialize(text).decoration(
	TextDecoration.ITALIC,false);
}

ItemStack build(Player player, JsonObject payload, boolean assets) {
 // A preview is only built on the main thread for an ok payload with schema 1, in the draft state,
 // whose playerUuid equals the requesting player's UUID.
 if(!Bukkit.isPrimaryThread()||!payload.get("ok").getAsBoolean()||
  payload.get("schema").getAsInt()!=1||
  !player.getUniqueId().toString().equals(payload.get("playerUuid").getAsString())||
  !"draft".equals(payload.get("state").getAsString())){
	 throw new IllegalArgumentException("Invalid saved item preview");
 }
 return render(payload,assets,false,false);
}

/**
 * issue checks only the thread; it reads none of the ok, schema, owner or state fields that build
 * checks.
 */
ItemStack issue(JsonObject payload, boolean assets) {
 if(!Bukkit.isPrimaryThread()){
	 throw new IllegalStateException("Build items on the server thread");
 }
 ItemStack item=render(payload,assets,true,false);
 ItemOrigin.created(item);
 return item;
}

ItemStack issueFromHQ(JsonObject payload) {
 if(!Bukkit.isPrimaryThread()) throw new IllegalStateException("Build items on the server thread");
 // HQ items always render with assets and are recorded with the "jarvis-hq" origin label.
 ItemStack item=render(payload,true,true,true); ItemOrigin.created(item,"jarvis-hq"); return item;
}

private ItemStack render(JsonObject payload,boolean assets,boolean issued,boolean hq) {
	JsonObject design=payload.getAsJsonObject("design");
	JsonObject template=payload.getAsJsonObject("template");
	String id=design.get("templateId").getAsString();
	String materialName=template.get("material").getAsString().toUpperCase(Locale.ROOT);
	// The design's quality, equipment mark and item class must match the policy's current grade
	// for this template id and material, so a design saved against older template data is refused.
	ItemMetadataPolicy.Grade grade=policy.template(id,materialName);
	if(grade==null||!grade.quality().equals(design.get("quality").getAsString())||
		!grade.mark().equals(design.get("equipmentMark").getAsString())||
		!grade.itemClass().equals(design.get("itemClass").getAsString())){
		throw new IllegalArgumentException("Item template changed. Refresh the website editor.");
	}
	Material material=Material.matchMaterial(materialName);
	if(material==null||!material.isItem()){
		throw new IllegalArgumentException("This world's Minecraft version does not support the selected material.");
	}
	// The quality's position in QUALITIES is the row key passed to every line call.
	int quality=EquipmentLoreStyle.QUALITIES.indexOf(grade.quality()); if(quality<0)
	 throw new IllegalArgumentException("Unsupported preview quality");
	ItemStack item=new ItemStack(material);
	ItemMeta meta=item.getItemMeta();
	// A JSON null trim means no trim; otherwise both the pattern and the trim material must exist
	// in the minecraft namespace of this server's registries.
	if(!design.get("trim").isJsonNull()){
		if(!(meta instanceof ArmorMeta armor))
			throw new IllegalArgumentException("This material cannot use armour trim");
		JsonObject trim=design.getAsJsonObject("trim");
		TrimPattern pattern=Registry.TRIM_PATTERN.get(NamespacedKey.minecraft(
			trim.get("pattern").getAsString()));
		TrimMaterial trimMaterial=Registry.TRIM_MATERIAL.get(NamespacedKey.minecraft(
			trim.get("material").getAsString()));
		if(pattern==null||trimMaterial==null)
			throw new IllegalArgumentException("This world does not support the selected trim");
		armor.setTrim(new ArmorTrim(trimMaterial,pattern));
	}
	if(assets&&grade.itemClass().equals("equipment")&&materialName.startsWith("NETHERITE_")){
	 // substring(10) drops the "NETHERITE_" prefix. NETHERITE_BOOTS at mark 2 gives
	 // welvelio:equipment/<quality>_mk2_boots.
	 meta.setItemModel(new NamespacedKey("welvelio","equipment/"+grade.quality()+"_mk"+
	 grade.mark()+"_"+materialName.substring(10).toLowerCase(Locale.ROOT)));
	}
	if(assets&&id.equals("refined_spice"))meta.setItemModel(new NamespacedKey("welvelio","spice_refined"));
	if(assets&&id.equals("dr_imperial_codex"))meta.setItemModel(new NamespacedKey("welvelio","imperial_codex"));
	JsonObject bounds=template.getAsJsonObject("enchantments");
	JsonObject chosen=design.getAsJsonObject("enchantments");
	// The key sets must be equal, so a design lists every enchantment the template bounds, no more
	// and no fewer.
	if(!chosen.keySet().equals(bounds.keySet()))
		throw new IllegalArgumentException("Invalid enchantment profile");
	// The TreeMap keeps the enchantment lore rows in alphabetical key order.
	TreeMap<String,Integer> applied=new TreeMap<>();
	for(Map.Entry<String,JsonElement>entry:chosen.entrySet()){
		JsonObject range=bounds.getAsJsonObject(entry.getKey());
		int level=entry.getValue().getAsInt();
		// With bounds min 1 and max 3, a level of 4 is rejected, and no level above 255 passes
		// whatever the bounds say.
		if(level<range.get("min").getAsInt()||level>range.get("max").getAsInt()||level>255)
			throw new IllegalArgumentException("Enchantment is outside the saved item limits");
		Enchantment enchantment=Registry.ENCHANTMENT.get(NamespacedKey.minecraft(entry.getKey()));
		if(enchantment==null)throw new IllegalArgumentException("Unsupported enchantment");
		meta.addEnchant(enchantment,level,true);
		applied.put(entry.getKey(),level);
	}
	PersistentDataContainer data=meta.getPersistentDataContainer();
	// Flight equipment gets its ei-id even in previews, before the issued branch.
	if(grade.itemClass().equals("flight-equipment")){
		data.set(new NamespacedKey("executableitems","ei-id"),PersistentDataType.STRING,id);
	}
	if(id.equals("dr_s1_elytra_merged")&&material==Material.NETHERITE_CHESTPLATE){meta.setGlider(true);}
	if(!issued){
		data.set(new NamespacedKey("welvelio","preview_only"),PersistentDataType.BYTE,(byte)1);
	}else{
		data.set(new NamespacedKey("welvelio","quality"),PersistentDataType.STRING,grade.quality());
		data.set(new NamespacedKey("welvelio","equipment_mark"),PersistentDataType.STRING,grade.mark());
		data.set(new NamespacedKey("welvelio","item_class"),PersistentDataType.STRING,grade.itemClass());
		data.set(new NamespacedKey("welvelio","metadata_policy"),PersistentDataType.STRING,
			"s1-item-metadata-v1");
		// Only the three listed rocket ids on a firework rocket count; their flight power is set
		// below as 1, 2 or 4.
		boolean rocket=material==Material.FIREWORK_ROCKET && Set.of("dr_s1_spice_rocket_mk1",
		 "dr_s1_refined_rocket_mk2","dr_s1_polluted_rocket_mk3").contains(id);
		boolean upgrade=material==Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE &&
		 grade.itemClass().equals("resource") && Set.of("dr_mark_upgrade","dr_quality_upgrade").contains(id);
		// An issued item must be equipment, a weapon, a mining tool or flight equipment, unless it
		// is one of those rockets or upgrade templates.
		if(!Set.of("equipment","weapon","mining-tool","flight-equipment").contains(grade.itemClass())&&
		 !rocket&&!upgrade){
			throw new IllegalArgumentException("This kit entry needs its native consumable adapter");
		}
		if(upgrade)
		 data.set(new NamespacedKey("executableitems","ei-id"),PersistentDataType.STRING,id);
		if(rocket)((FireworkMeta)meta).setPower(id.equals("dr_s1_polluted_rocket_mk3")?4:
		 id.equals("dr_s1_refined_rocket_mk2")?2:1);
		if(policy.spiceShovel(id,materialName)){
			data.set(new NamespacedKey("welvelio","item"),PersistentDataType.STRING,"shovel");
		}
		// Issued armour pieces whose ids follow the dr_s1_..._helmet/chestplate/leggings/boots
		// pattern also get an ei-id.
		if(id.matches("dr_s1_.*_(helmet|chestplate|leggings|boots)")){
			data.set(new NamespacedKey("executableitems","ei-id"),PersistentDataType.STRING,id);
		}
	}
	// The meta is stored before the lore is built so that EquipmentLoreStyle.stats(item) sees the
	// enchantments and tags.
	item.setItemMeta(meta);
	String color=EquipmentLoreStyle.colour(grade.quality());
	String shade=EquipmentLoreStyle.shade(grade.quality());
	meta=item.getItemMeta();
	meta.displayName(line(quality,0,color+"&l"+design.get("name").getAsString(),assets));
	ArrayList<Component> lore=new ArrayList<>();
	lore.add(Component.empty());
	// Underscores become spaces and the quality is upper-cased, and the mark string is parsed as
	// an int for the roman numeral.
	lore.add(line(quality,1,color+"&l"+grade.quality().replace('_',' ').toUpperCase(Locale.ROOT)
		+" &r&8| "+shade+"&oMK "+EquipmentLoreStyle.roman(Integer.parseInt(grade.mark())),assets));
	// This class line bypasses line(), so it is plain legacy text even with assets; the equipment
	// class shows as STILLSUIT EQUIPMENT.
	lore.add(LorePanels.LEGACY.deserialize(issued?("&8S1 | "+(grade.itemClass().equals("equipment")?
	 "STILLSUIT EQUIPMENT":grade.itemClass().toUpperCase(Locale.ROOT))):"&8S1 | Item design preview"));
	lore.add(Component.empty());
	JsonArray story=design.getAsJsonArray("lore");
	// Story lore allows at most six rows, each at most 120 characters with a #RRGGBB colour.
	if(story.size()>6)throw new IllegalArgumentException("Too many lore lines");
	for(JsonElement element:story){
		JsonObject row=element.getAsJsonObject();
		String text=row.get("text").getAsString();
		String hex=row.get("color").getAsString();
		if(text.length()>120||!hex.matches("#[0-9a-fA-F]{6}"))
			throw new IllegalArgumentException("Invalid lore line");
		lore.add(Component.text(text,TextColor.fromHexString(hex))
			.decoration(TextDecoration.BOLD,row.get("bold").getAsBoolean())
			.decoration(TextDecoration.ITALIC,row.get("italic").getAsBoolean()));
	}
	lore.add(Component.empty());
	lore.add(line(quality,2,color+"&lENCHANTMENTS",assets));
	ArrayList<String> enchantRows=new ArrayList<>();applied.forEach((key,level)->
		enchantRows.add(color+EquipmentLoreStyle.label(key)+"  &r"+shade+"&o"+
		EquipmentLoreStyle.roman(level)));
	if(enchantRows.isEmpty())enchantRows.add("&8None");
	// Lanes follow a fixed order: name 0, grade 1, enchantment header 2, enchantment rows 3 with
	// the last on 4, stats header 5, stats rows 6 with the last on 7; with no enchantments the
	// single "None" row lands on lane 4.
	for(int i=0;i<enchantRows.size();i++){
	 int lane=i==enchantRows.size()-1?4:3;
	 lore.add(line(quality,lane,enchantRows.get(i),assets));}
	lore.add(Component.empty());
	List<String> stats=EquipmentLoreStyle.stats(item);
	lore.add(line(quality,5,EquipmentLoreStyle.hex("78c6b0")+"&lSTATS",assets));
	for(int i=0;i<stats.size();i++) lore.add(line(quality,
	 i==stats.size()-1?7:6,stats.get(i),assets));
	lore.add(Component.empty());
	// The footer tells HQ items, published kit items and previews apart.
	lore.add(LorePanels.LEGACY.deserialize(hq?"&8J.A.R.V.I.S. HQ":
	 (issued?"&8J.A.R.V.I.S. | Published kit":
	 "&8PREVIEW \u00b7 NOT AN ISSUED ITEM")));
	meta.lore(lore);
	meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES,ItemFlag.HIDE_ENCHANTS);
	// With assets the tooltip style follows the quality, e.g. welvelio:quality/<quality>.
	if(assets) meta.setTooltipStyle(new NamespacedKey("welvelio",
	 "quality/"+grade.quality()));
	item.setItemMeta(meta);
	return item;
}
}
