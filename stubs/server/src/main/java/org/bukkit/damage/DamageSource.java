// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.damage;

/** What caused a hit. */
public class DamageSource {
    private final DamageType type;

    private DamageSource(DamageType type) { this.type = type; }

    public DamageType getDamageType() { return type; }

    public static Builder builder(DamageType type) { return new Builder(type); }

    public static final class Builder {
        private final DamageType type;

        private Builder(DamageType type) { this.type = type; }

        public DamageSource build() { return new DamageSource(type); }
    }
}
