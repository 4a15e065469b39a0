package net.minecraft;

/** Stand-in for Minecraft's data component types: the three the mod reads or sets. */
public final class class_9334 {
    public static final Type<class_9280> field_49637 = new Type<>();
    public static final Type<Boolean> field_49641 = new Type<>();
    public static final Type<class_2960> field_54199 = new Type<>();

    private class_9334() {
    }

    /** Stand-in for a component type. */
    public static final class Type<T> {
    }
}
