package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's items: the few the stand-in registry holds. */
public final class class_1802 {
    public static final class_1792 field_8077 = item("barrier", 64);
    static final List<class_1792> ALL = List.of(field_8077, item("netherite_sword", 1), item("diamond", 64),
            item("amethyst_shard", 64), item("glowstone_dust", 64), item("echo_shard", 64), item("prismarine_crystals", 64),
            item("iron_ingot", 64), item("book", 64), item("ghast_tear", 64), item("gold_nugget", 64));

    private class_1802() {
    }

    private static class_1792 item(String name, int maxCount) {
        return new class_1792(class_2960.method_60655("minecraft", name), maxCount);
    }
}
