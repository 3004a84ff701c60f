/*
 * Finds and invokes methods and constructors on classes known only at runtime by matching each
 * argument's runtime type against parameter types. It also unwraps a result object whose class is
 * named Success. Faction and player objects are rebuilt through their generated copy- methods,
 * passing every field read back from the original except the ones being replaced.
 */
package com.welvelio.jarvis;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

final class NativeReflection {
    private NativeReflection() {}
    static Object callStatic(Class<?> type, String name, Object... args) throws ReflectiveOperationException {
        // The first public static method with this name whose parameters accept the arguments
        // wins; getMethods returns methods in no particular order, so when two overloads both
        // match, either may be chosen.
        for (Method method : type.getMethods()) if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && matches(method.getParameterTypes(), args)) return method.invoke(null, args);
        throw new NoSuchMethodException(type.getName() + "." + name); }
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
            // Only call unwraps InvocationTargetException, rethrowing it with the cause's simple
            // name; callStatic and construct let it propagate unchanged.
            try { return method.invoke(target, args); } catch (InvocationTargetException failure) { throw new ReflectiveOperationException(name + " failed: " + failure.getCause().getClass().getSimpleName(), failure.getCause()); } }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name); }
    static Object construct(Class<?> type, Object... args) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getConstructors()) if (matches(constructor.getParameterTypes(), args)) return constructor.newInstance(args);
        throw new NoSuchMethodException(type.getName() + " constructor"); }
    // Primitive parameters accept their wrapper types; null only fits reference parameters.
    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // Only int, double, float, boolean and long map to wrappers; any other primitive type
            // keeps its own class, which no object is an instance of, so such a parameter never
            // matches.
            Class<?> expected = types[i].isPrimitive() ? switch (types[i].getName()) { case "int" -> Integer.class; case "double" -> Double.class; case "float" -> Float.class; case "boolean" -> Boolean.class; case "long" -> Long.class; default -> types[i]; } : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !expected.isInstance(args[i])) return false;
        }
        return true; }
    /**
     * A null result throws NullPointerException here; any class not simply named Success becomes
     * an IllegalStateException.
     */
    static Object result(Object result) throws ReflectiveOperationException {
        if (result.getClass().getSimpleName().equals("Success")) return call(result, "getValue");
        throw new IllegalStateException("Native action was not accepted");
    }

    static Object copyFaction(Object faction, Object plugin, String name, String description, List<Object> members, Object flags) throws ReflectiveOperationException {
        // Keeps the faction's current home.
        return copyFaction(faction, plugin, name, description, members, flags, call(faction, "getHome"));
    }

    // Finds the generated copy method by its mangled name, skipping the default-argument variant.
    static Object copyFaction(Object faction, Object plugin, String name, String description, List<?> members, Object flags, Object home) throws ReflectiveOperationException {
        // Array order must match the copy method's parameter list; only name, description,
        // members, flags and home replace values read from the faction.
        Object[] args = {plugin, call(faction, "getId"), call(faction, "getVersion"), name, description, members, call(faction, "getInvites"), flags, call(faction, "getPrefix"), home, call(faction, "getBonusPower"), call(faction, "getAutoclaim"), call(faction, "getAutounclaim"), call(faction, "getRoles"), call(faction, "getDefaultPermissionsByName"), call(faction, "getApplications")};
        for (Method method : faction.getClass().getMethods()) if (method.getName().startsWith("copy-") && !method.getName().contains("$default") && matches(method.getParameterTypes(), args)) return method.invoke(faction, args);
        throw new NoSuchMethodException("Native faction copy API changed");
    }

    static Object copyPlayerPower(Object player, double power) throws ReflectiveOperationException {
        // The same power value fills three argument positions; every other value is read from the
        // player.
        Object[] args = {call(player, "getId"), call(player, "getVersion"), call(player, "getName"), power, power, call(player, "isBypassEnabled"), call(player, "getChatChannel"), power};
        for (Method method : player.getClass().getMethods()) if (method.getName().startsWith("copy-") && !method.getName().contains("$default") && matches(method.getParameterTypes(), args)) return method.invoke(player, args);
        throw new NoSuchMethodException("Native player power API changed");
    }
}
