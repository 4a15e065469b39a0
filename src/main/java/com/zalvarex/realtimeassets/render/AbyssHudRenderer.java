/*
 * Draws a ten-slot meter from AbyssHudState's snapshot, using either the frost or the eclipse icon
 * set, with each slot shown full, half or empty. render returns early unless isActive holds. It
 * then scales value/maximum to 0..20 filled halves and lays the slots left to right so the row
 * ends at width/2 + 91, 50 pixels above the bottom. All six textures are built once as static
 * identifiers in the realtime_assets namespace.
 */
package com.zalvarex.realtimeassets.render;

import com.zalvarex.realtimeassets.state.AbyssHudState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class AbyssHudRenderer {
    private static final int SLOT_COUNT = 10;
    private static final int ICON_SIZE = 9;
    /**
     * The step is one pixel less than ICON_SIZE, so neighbouring icons overlap by one column.
     */
    private static final int SLOT_STEP = 8;
    private static final int SOURCE_SIZE = 48;

    private static final class_2960 FROST_FULL = texture("frost_0.png");
    private static final class_2960 FROST_HALF = texture("frost_1.png");
    private static final class_2960 FROST_EMPTY = texture("frost_2.png");
    /**
     * The eclipse files are numbered in the opposite order to the frost files: eclipse_0 is empty
     * and eclipse_2 is full.
     */
    private static final class_2960 ECLIPSE_EMPTY = texture("eclipse_0.png");
    private static final class_2960 ECLIPSE_HALF = texture("eclipse_1.png");
    private static final class_2960 ECLIPSE_FULL = texture("eclipse_2.png");

    private AbyssHudRenderer() {}

    /**
     * This requires a non-null client.field_1724 and both of its negated method checks, as well as
     * a visible snapshot.
     */
    public static boolean isActive() {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null
                && !client.field_1724.method_68878()
                && !client.field_1724.method_7325()
                && AbyssHudState.INSTANCE.snapshot().visible();
    }

    public static void render(class_332 context) {
        if (!isActive()) return;

        // A fresh snapshot is read here, so visible() is checked again on this copy instead of
        // trusting the one isActive saw.
        AbyssHudState.Snapshot state = AbyssHudState.INSTANCE.snapshot();
        if (!state.visible()) return;

        // For example, value 7 and maximum 10 give round(7*10*2/10) = 14 halves, which is seven
        // full slots. The clamp keeps the result in 0..20. With a maximum of 0 the float division
        // yields NaN for value 0, which rounds to 0, or infinity for a positive value, which
        // clamps to 20.
        int filledHalves = Math.max(0, Math.min(20, Math.round(state.value() * SLOT_COUNT * 2F / state.maximum())));
        int totalWidth = (SLOT_COUNT - 1) * SLOT_STEP + ICON_SIZE;
        // totalWidth is 9*8 + 9 = 81, so startX is center + 10 and the last icon's right edge
        // lands at center + 91.
        int startX = context.method_51421() / 2 + 91 - totalWidth;
        int y = context.method_51443() - 50;

        for (int slot = 0; slot < SLOT_COUNT; slot++)
        {
            int units = unitsForForwardSlot(filledHalves, slot);
            drawIcon(context, textureFor(state.kind(), units), startX + slot * SLOT_STEP, y);
        }
    }

    /**
     * Each slot covers two halves: with 13 halves, slot 5 gets 3 clamped to 2, slot 6 gets 1 and
     * slot 7 gets -1 clamped to 0.
     */
    private static int unitsForForwardSlot(int filledHalves, int slot) {
        return Math.max(0, Math.min(2, filledHalves - slot * 2));
    }

    /**
     * Any kind other than FROST falls through to the eclipse textures.
     */
    private static class_2960 textureFor(AbyssHudState.Kind kind, int units) {
        if (kind == AbyssHudState.Kind.FROST) {
            return units == 2 ? FROST_FULL : units == 1 ? FROST_HALF : FROST_EMPTY;
        }
        return units == 2 ? ECLIPSE_FULL : units == 1 ? ECLIPSE_HALF : ECLIPSE_EMPTY;
    }

    private static void drawIcon(class_332 context, class_2960 texture, int x, int y) {
        context.method_25293(
                class_10799.field_56883,
                texture,
                x,
                y,
                0F,
                0F,
                ICON_SIZE,
                ICON_SIZE,
                SOURCE_SIZE,
                SOURCE_SIZE,
                SOURCE_SIZE,
                SOURCE_SIZE,
                0xFFFFFFFF
        );
    }

    private static class_2960 texture(String fileName) {
        return class_2960.method_60655("realtime_assets", "textures/gui/abyssicp/" + fileName);
    }
}
