/*
 * Maps an action to a namespaced command made of token steps. Some tokens are `{name}`
 * placeholders for typed fields. The constructor checks the identifiers, makes immutable copies,
 * and requires every token to be either a placeholder for a declared field or a literal from a
 * limited character set. `arguments` then checks the supplied values against their field types and
 * puts them into the steps.
 */
package com.welvelio.jarvis;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record PluginKey(String action, String plugin, String version, String command, Map<String, Field> fields,
                        List<List<String>> steps) {
    public enum Field {UUID, NAME, NON_NEGATIVE_NUMBER}
    /**
     * A placeholder must be a whole token such as `{playerId}`. A brace inside a longer token is
     * not a placeholder, and it fails the literal check because braces are not allowed there.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z][A-Za-z0-9]{0,39})}");

    public PluginKey {
        if (action == null || !action.matches("[a-z][a-z0-9.-]{0,63}")
                || plugin == null || plugin.isBlank() || version == null || version.isBlank()
                || command == null || !command.matches("[a-z][a-z0-9_-]*:[a-z][a-z0-9_-]*")) {
            throw new IllegalArgumentException("Invalid plugin mapping");
        }
        // The copies make the record immutable; `Map.copyOf` and `List.copyOf` reject null entries
        // with a NullPointerException.
        fields = Map.copyOf(fields);
        steps = steps.stream().map(List::copyOf).toList();
        // A valid mapping has 1 to 64 steps, and each step has 1 to 32 tokens.
        if (steps.isEmpty() || steps.size() > 64) throw new IllegalArgumentException("Command steps required");
        for (final var step : steps) {
            if (step.isEmpty() || step.size() > 32) throw new IllegalArgumentException("Invalid command step");
            for (final var token : step) {
                final Matcher field = PLACEHOLDER.matcher(token);
                if (field.matches()) {
                    if (!fields.containsKey(field.group(1))) throw new IllegalArgumentException("Unknown mapped field");
                    continue;
                }
                if (!token.matches("[A-Za-z0-9_.:/=+,-]{1,256}")) {
                    throw new IllegalArgumentException("Invalid command token");
                }
            }
        }
    }

    public List<List<String>> arguments(final Map<String, String> values) {
        // The key sets must match exactly, so any extra or missing value is rejected.
        if (!values.keySet().equals(fields.keySet())) throw new IllegalArgumentException("Mapped fields do not match");
        for (final var field : fields.entrySet()) {
            final var value = values.get(field.getKey());
            if (value == null) throw new IllegalArgumentException("Missing mapped field");
            final var valid = switch (field.getValue()) {
                case UUID -> value.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
                case NAME -> value.matches("[A-Za-z0-9_.-]{1,32}");
                case NON_NEGATIVE_NUMBER -> {
                    try {
                        final var n = Double.parseDouble(value);
                        // The regex blocks forms that `parseDouble` accepts: "1e3" parses but
                        // fails the regex. "1000000.5" passes the regex but exceeds the bound.
                        yield Double.isFinite(n) && n >= 0 && n <= 1_000_000 && value.matches("[0-9]+(?:\\.[0-9]+)?");
                    } catch (final NumberFormatException e) {
                        yield false;
                    }
                }
            };
            if (!valid) throw new IllegalArgumentException("Invalid mapped " + field.getKey());
        }
        // Each placeholder token is replaced by its whole value; all other tokens are copied as
        // they are.
        return steps.stream().map(step -> step.stream().map(token -> {
            final Matcher field = PLACEHOLDER.matcher(token);
            return field.matches() ? values.get(field.group(1)) : token;
        }).toList()).toList();
    }
}
