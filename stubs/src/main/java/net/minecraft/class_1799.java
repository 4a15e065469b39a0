package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's item stack: an item, a count and its data components. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null);

    private final class_1792 item;
    private final Map<class_9334.Type<?>, Object> components = new HashMap<>();
    private int count;

    public class_1799(class_1792 item) {
        this.item = item;
        this.count = item == null ? 0 : 1;
        if (item != null) {
            components.put(class_9334.field_54199, item.id());
        }
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7914() {
        return item == null ? 64 : item.maxCount();
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public class_2561 method_7964() {
        // Gives the id's path as literal text, where Minecraft gives the item's translated name.
        return class_2561.method_43470(item == null ? "Air" : item.id().path());
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9334.Type<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9334.Type<T> type, T value) {
        return (T) components.put(type, value);
    }

    public class_1799 method_46651(int count) {
        class_1799 copy = new class_1799(item);
        copy.components.putAll(components);
        copy.count = count;
        return copy;
    }
}
