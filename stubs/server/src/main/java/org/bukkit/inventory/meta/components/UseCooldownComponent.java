// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta.components;

import java.util.Objects;

import org.bukkit.NamespacedKey;

/** The cooldown an item starts when used; items in one group share it. ItemMeta hands out copies. */
public final class UseCooldownComponent {
    private float cooldownSeconds;
    private NamespacedKey cooldownGroup;

    public UseCooldownComponent(float cooldownSeconds, NamespacedKey cooldownGroup) {
        this.cooldownSeconds = cooldownSeconds;
        this.cooldownGroup = cooldownGroup;
    }

    public float getCooldownSeconds() { return cooldownSeconds; }
    public void setCooldownSeconds(float cooldownSeconds) { this.cooldownSeconds = cooldownSeconds; }
    public NamespacedKey getCooldownGroup() { return cooldownGroup; }
    public void setCooldownGroup(NamespacedKey cooldownGroup) { this.cooldownGroup = cooldownGroup; }

    @Override public boolean equals(Object o) {
        return o instanceof UseCooldownComponent u && u.cooldownSeconds == cooldownSeconds && Objects.equals(u.cooldownGroup, cooldownGroup);
    }
    @Override public int hashCode() { return Objects.hash(cooldownSeconds, cooldownGroup); }
}
