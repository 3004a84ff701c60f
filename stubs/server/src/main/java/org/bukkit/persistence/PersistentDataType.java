// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.persistence;

/**
 * How a complex value is stored as one of the primitive types a container holds. The primitive
 * class decides the stored tag type, so has(key, type) tells a STRING from an INTEGER.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class, "byte");
    PersistentDataType<Short, Short> SHORT = new Primitive<>(Short.class, "short");
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class, "int");
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class, "long");
    PersistentDataType<Float, Float> FLOAT = new Primitive<>(Float.class, "float");
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class, "double");
    PersistentDataType<String, String> STRING = new Primitive<>(String.class, "string");
    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {
        @Override public Class<Byte> getPrimitiveType() { return Byte.class; }
        @Override public Class<Boolean> getComplexType() { return Boolean.class; }
        @Override public Byte toPrimitive(Boolean complex) { return (byte) (complex ? 1 : 0); }
        @Override public Boolean fromPrimitive(Byte primitive) { return primitive != 0; }
    };

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    /** A type stored as itself; name is its tag name in serialised items. */
    record Primitive<T>(Class<T> type, String name) implements PersistentDataType<T, T> {
        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
        @Override public T toPrimitive(T complex) { return complex; }
        @Override public T fromPrimitive(T primitive) { return primitive; }
    }
}
