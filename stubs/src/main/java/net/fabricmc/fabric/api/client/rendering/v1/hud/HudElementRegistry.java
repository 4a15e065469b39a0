package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Stand-in for Fabric API's HUD element registry: the layers in order, drawn by the host each frame. */
public final class HudElementRegistry {
    private static final List<class_2960> IDS = new ArrayList<>(List.of(VanillaHudElements.CHAT));
    private static final List<HudElement> ELEMENTS = new ArrayList<>(List.of((context, tickCounter) -> {
    }));

    private HudElementRegistry() {
    }

    public static synchronized void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        int index = IDS.indexOf(before);
        if (index < 0) {
            throw new IllegalArgumentException("No HUD element " + before);
        }
        IDS.add(index, id);
        ELEMENTS.add(index, element);
    }

    public static synchronized void addLast(class_2960 id, HudElement element) {
        IDS.add(id);
        ELEMENTS.add(element);
    }

    /** The host's part: draws every layer in registry order. */
    public static synchronized void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : ELEMENTS) {
            element.render(context, tickCounter);
        }
    }
}
