/*
 * Builds a Card of legacy &-coded strings for one Kind: a top rule, the kind label, an optional
 * italic story, each filled field in the kind's own order, an optional action, an optional
 * shortened reference and a closing rule. Every piece of text first has colour codes and control
 * characters removed and is wrapped at 32 characters, and the title gets the same removal. No
 * server calls are made.
 */
package com.welvelio.jarvis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Pure renderer for J.A.R.V.I.S. item lore cards. */
public final class ItemLoreCard {
 /**
  * Each kind's field list sets both which facts keys are allowed and the order they print in.
  */
 public enum Kind{ MENU("IMPERIAL CODEX",List.of("Service","Access")),
  EQUIPMENT("EQUIPMENT",List.of("House","Grade","Slot","Durability","Effect")),
  KIT("EQUIPMENT SEAL",List.of("House","Grade","Contents","State")),
  COMPONENT("CRAFTING COMPONENT",List.of("Grade","Recipe","Quantity")),
  CONSUMABLE("CONSUMABLE",List.of("Class","Consume","Effects","Duration")),
  TICKET("GUILD PASSAGE",List.of("Route","Departure","Valid until","State")),
  CASH("DUNEMARK CURRENCY",List.of("Value","Issuer","State")),
  RIHLA("RIHLA TRANSFER",List.of("Recipient","Amount","State")),
  DEED("REGISTERED DEED",List.of("Organisation","Office","Holder","Term","State")),
  QUEST("MISSION INSTRUMENT",List.of("Objective","Progress","Reward","State"));
  final String label; final List<String> fields; Kind(String label,List<String> fields){this.label=label;this.fields=fields;}}

 public record Card(String name,List<String> lore){}

 public static Card render(Kind kind,String title,String story,Map<String,String>facts,
	  String action,String reference){
	Objects.requireNonNull(kind);Objects.requireNonNull(facts);
	// An unknown key throws, while missing or blank values are just skipped.
	if(facts.keySet().stream().anyMatch(k->!kind.fields.contains(k)))
		throw new IllegalArgumentException("Unknown lore field");
	ArrayList<String>lines=new ArrayList<>();
	lines.add("&8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");lines.add("&3"+kind.label);lines.add("");
	if(story!=null&&!story.isBlank()){wrap(story).forEach(s->lines.add("&7&o"+s));lines.add("");}
	for(String field:kind.fields){String value=facts.get(field);if(value!=null&&!value.isBlank()){
	 // The first wrapped chunk follows "Field ›", and continuation chunks are indented two spaces.
	 List<String>chunks=wrap(value);lines.add("&6"+field+" &8› &f"+chunks.getFirst());
	 for(String tail:chunks.subList(1,chunks.size()))lines.add("&f  "+tail);}}
	if(action!=null&&!action.isBlank()){lines.add("");wrap(action).forEach(s->lines.add("&e"+s));}
	if(reference!=null&&!reference.isBlank()){lines.add("");
	 // Only the first 12 characters of the cleaned reference are shown.
	 lines.add("&8J.A.R.V.I.S. · "+clean(reference).substring(0,Math.min(12,clean(reference).length())));}
	lines.add("&8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
	return new Card("&6&l"+clean(title),List.copyOf(lines));
 }

 private static String clean(String value){
	if(value==null)return "";
	// Removal repeats until nothing changes, since "&&aa" leaves "&a" after one pass.
	String text=value,stripped;
	while(!(stripped=text.replaceAll("[§&][0-9a-fk-orA-FK-OR]","")).equals(text))text=stripped;
  // Control characters become spaces before the outer whitespace is stripped.
  return text.replaceAll("[\\p{Cntrl}]"," ").strip();
 }
 private static List<String> wrap(String value){
	// Breaks at the last space at or before index 32, or cuts hard at 32 when that space is before
	// index 8 or absent; a 40-character text with a space at 20 gives lines of 20 and 19
	// characters. Cleaned text over 320 characters throws, and empty text yields one empty line,
	// so getFirst in render always has an element.
	String text=clean(value);if(text.length()>320)throw new IllegalArgumentException("Lore field too long");
	ArrayList<String>lines=new ArrayList<>();while(text.length()>32){int b=text.lastIndexOf(' ',32);
	 if(b<8)b=32;lines.add(text.substring(0,b));text=text.substring(b).stripLeading();}
	if(!text.isEmpty())lines.add(text);if(lines.isEmpty())lines.add("");return lines;}
 private ItemLoreCard(){}
}
