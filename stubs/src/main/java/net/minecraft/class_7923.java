package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Stand-in for Minecraft's registries: the item registry only. */
public final class class_7923 {
    public static final Registry<class_1792> field_41178 = new Registry<>(
            class_1802.ALL.stream().collect(Collectors.toMap(class_1792::id, Function.identity())));

    private class_7923() {
    }

    /** Stand-in for a registry: entries by identifier. */
    public record Registry<T>(Map<class_2960, T> entries) {
        public Optional<T> method_17966(class_2960 id) {
            return Optional.ofNullable(entries.get(id));
        }
    }
}
