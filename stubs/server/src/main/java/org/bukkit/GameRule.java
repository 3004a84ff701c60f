// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

/** A world rule with its type and vanilla default. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", true);
    public static final GameRule<Boolean> WATER_SOURCE_CONVERSION = new GameRule<>("waterSourceConversion", true);

    private final String name;
    private final T defaultValue;

    private GameRule(String name, T defaultValue) { this.name = name; this.defaultValue = defaultValue; }

    public String getName() { return name; }

    public static GameRule<?> getByName(String name) {
        for (GameRule<?> rule : new GameRule<?>[] {DO_FIRE_TICK, WATER_SOURCE_CONVERSION}) if (rule.name.equals(name)) return rule;
        return null;
    }
    T defaultValue() { return defaultValue; }

    @Override public String toString() { return name; }
}
