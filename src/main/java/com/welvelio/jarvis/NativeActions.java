/*
 * Maps action names to fixed namespaced commands and runs them for a player in two hops. execute
 * validates the request, then asks the binding's resolver, on the async executor, for argument
 * rows tied to the same actor. It checks those rows, hands the dispatch of each row to the main
 * executor, and reports one Result through a future. register adds bindings, either directly or
 * through a field-based mapping, and close sets a shared volatile flag that each later step checks
 * before doing work.
 */
package com.welvelio.jarvis;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Registered action adapters; verified strings become arguments of a fixed base command. */
public final class NativeActions implements AutoCloseable {
    public enum Result { COMPLETED, REJECTED, UNAVAILABLE, FAILED, PARTIAL }

    @FunctionalInterface public interface KeyResolver { Verified resolve(UUID actor, String key) throws Exception; }
    /** Command argument rows; each row is dispatched as one command. */
    public record Verified(UUID actor, List<List<String>> arguments) {
        /**
         * Each row is copied into an unmodifiable list, so later changes by the resolver cannot
         * alter what is dispatched; List.copyOf throws on null elements.
         */
        public Verified { arguments = arguments.stream().map(List::copyOf).toList(); }
    }

    /** A binding's named native fields. */
    public record VerifiedFields(UUID actor, Map<String, String> fields) {
        public VerifiedFields {
            // Map.copyOf gives an immutable map and rejects null keys or values.
            fields = Map.copyOf(fields);
        }
    }

    /** Loads the fields named by the opaque key; called on the async thread. */
    @FunctionalInterface public interface FieldResolver {
        /** @return the fields, or {@code null} when the key is rejected. */
        VerifiedFields resolve(UUID actor, String key) throws Exception;
    }

    /** Registers a binding whose action, command and arguments come from the given mapping. */
    void register(PluginKey mapping, FieldResolver resolver) {
        // The mapping turns the resolved fields into argument rows; a null field set stays null,
        // so execute reports REJECTED.
        register(mapping.action(), mapping.command(), (actor, key) -> {
            VerifiedFields fields = resolver.resolve(actor, key);
            return fields == null ? null
                : new Verified(fields.actor(), mapping.arguments(fields.fields()));
        });
    }

    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
    private final Consumer<Runnable> async;
    private final Consumer<Runnable> main;
    private final Predicate<String> dispatch;
    /**
     * Read by async and main tasks without locking, hence volatile.
     */
    private volatile boolean closed;
    private record Binding(String command, KeyResolver resolver) {}

    NativeActions(Consumer<Runnable> async, Consumer<Runnable> main, Predicate<String> dispatch) {
        this.async = async; this.main = main; this.dispatch = dispatch;
    }

    void register(String action, String command, KeyResolver resolver) {
        if (closed) throw new IllegalStateException("Translator closed");
        // Action names start with a lowercase letter and run to at most 64 characters. Commands
        // must have the form ns:name with no arguments, since arguments come only from verified
        // rows.
        if (action == null || !action.matches("[a-z][a-z0-9.-]{0,63}")
                || command == null || !command.matches("[a-z][a-z0-9_-]*:[a-z][a-z0-9_-]*")
                || resolver == null) throw new IllegalArgumentException("Use a fixed namespaced native command");
        // putIfAbsent makes registering a taken action name fail without replacing the first
        // binding, even under concurrent calls.
        if (bindings.putIfAbsent(action, new Binding(command, resolver)) != null)
            throw new IllegalArgumentException("Adapter already registered");
    }

    int size() { return bindings.size(); }

    CompletableFuture<Result> execute(UUID actor, String action, String key) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        if (closed) return CompletableFuture.completedFuture(Result.UNAVAILABLE);
        Binding binding = action == null ? null : bindings.get(action);
        // Unknown actions, and keys that are blank, longer than 256 characters or hold control
        // characters, are rejected before any thread hop.
        if (actor == null || binding == null || key == null || key.isBlank()
                || key.length() > 256 || key.chars().anyMatch(Character::isISOControl))
            return CompletableFuture.completedFuture(Result.REJECTED);
        // If the async executor throws while accepting the task, the future completes with
        // UNAVAILABLE.
        try {
            // Resolve off the main thread, then dispatch the commands on the main thread.
            async.accept(() -> {
                if (closed) { result.complete(Result.UNAVAILABLE); return; }
                try {
                    Verified verified = binding.resolver.resolve(actor, key);
                    // The resolved rows must belong to the requesting actor and number 1 to 64,
                    // with at most 32 arguments each. Each argument must be 1 to 256 characters
                    // with no whitespace or control characters, so joining with single spaces
                    // cannot create extra words.
                    if (verified == null || !actor.equals(verified.actor()) || verified.arguments().isEmpty()
                            || verified.arguments().size() > 64
                            || verified.arguments().stream().anyMatch(args -> args.size() > 32
                                || args.stream().anyMatch(arg -> arg.isEmpty() || arg.length() > 256
                                    || arg.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))))) {
                        result.complete(Result.REJECTED);
                        return;
                    }
                    main.accept(() -> {
                        // close may have happened between the two hops.
                        if (closed) { result.complete(Result.UNAVAILABLE); return; }
                        int completed = 0;
                        try {
                            for (List<String> args : verified.arguments()) {
                                String command = binding.command + (args.isEmpty() ? "" : " " + String.join(" ", args));
                                if (!dispatch.test(command)) {
                                    // With rows A, B and C where B fails, completed is 1, so the
                                    // result is PARTIAL; a failure on A gives FAILED.
                                    result.complete(completed == 0 ? Result.FAILED : Result.PARTIAL);
                                    return;
                                }
                                completed++;
                            }
                            result.complete(Result.COMPLETED);
                        } catch (RuntimeException failure) {
                            result.complete(completed == 0 ? Result.FAILED : Result.PARTIAL);
                        }
                    });
                } catch (Exception failure) {
                    // A resolver exception, or main throwing while accepting the task, completes
                    // the future with FAILED.
                    result.complete(Result.FAILED);
                }
            });
        } catch (RuntimeException failure) { result.complete(Result.UNAVAILABLE); }
        return result;
    }

    /**
     * Later execute calls and queued tasks see closed and report UNAVAILABLE; register throws.
     */
    @Override public void close() { closed = true; bindings.clear(); }
}
