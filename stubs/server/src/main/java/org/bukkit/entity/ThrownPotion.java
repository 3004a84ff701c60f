// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/** A thrown splash or lingering potion; its effects come from the potion item. */
public class ThrownPotion extends Projectile {
    private ItemStack item = new ItemStack(Material.SPLASH_POTION);

    public ThrownPotion(EntityType type, UUID id, Location at) { super(type, id, at); }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item) { this.item = item.asOne(); }

    public Collection<PotionEffect> getEffects() {
        return item.getItemMeta() instanceof PotionMeta meta ? meta.getAllEffects() : List.of();
    }
}
