/*
 * Checks the Abyss bar from both ends: typed abyssicp:hud packets followed by pixel reads of the
 * drawn slots, and direct calls to AbyssHudState.update followed by snapshot checks. In the
 * packets the tests vary the first number as protocol version and the second as kind (1 frost, 2
 * eclipse), followed by a value and a maximum. Each test starts from a fresh join through
 * Host.start.
 */
package com.zalvarex.realtimeassets;

import static com.zalvarex.realtimeassets.Host.count;
import static com.zalvarex.realtimeassets.Host.line;
import static com.zalvarex.realtimeassets.Host.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvarex.realtimeassets.render.AbyssHudRenderer;
import com.zalvarex.realtimeassets.state.AbyssHudState;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Abyss frost/eclipse bar driven by abyssicp:hud payloads. */
class AbyssHudTest {
    private static final int FROST_FULL = 0x9FE8FF;
    private static final int FROST_HALF = 0x4F8FB0;
    private static final int FROST_EMPTY = 0x1E2E3A;
    private class_310 client;

    @BeforeEach
    void joinAWorld() {
        client = Host.start();
        line("join Steve");
    }

    // Slot i of the bar is drawn at x = 330 + 8 i, y = 310 in the 640 x 360 GUI.
    private static int slot(int index) {
        // The read is 4 px right of and below the slot origin, inside the fill rather than on its
        // edge; slot 9 is read at (406, 314).
        return pixel(334 + 8 * index, 314);
    }

    @Test
    void helloGoesOutEveryTwentyTicksAndTheBarIsDrawnAboveTheHotbar() {
        // 43 ticks leave room for exactly three twenty-tick sends, so the count checks the spacing
        // and not only that a hello goes out.
        Host.ticks(43);
        assertEquals(3, count("[server] <- abyssicp:hello HelloPayload[protocolVersion=1]"));
        // 7 of 10 fills slots 0 to 6 and leaves slots 7 to 9 empty.
        line("packet abyssicp:hud 1 1 7 10");
        assertEquals(FROST_FULL, slot(0));
        assertEquals(FROST_FULL, slot(6));
        assertEquals(FROST_EMPTY, slot(7));
        assertEquals(FROST_EMPTY, slot(9));
        // 3 of 4 scales to 7.5 of 10 slots, that is 15 of 20 half-slots, so slot 7 is half filled.
        line("packet abyssicp:hud 1 1 3 4");
        assertEquals(FROST_HALF, slot(7), "15 of 20 halves");
        line("packet abyssicp:hud 1 2 10 10");
        assertEquals(0xC89BFF, slot(9), "eclipse full");
    }

    @Test
    void barIsClampedHiddenWhenStaleOrUnknownAndClearedOnAnotherVersionOrLeaving() throws Exception {
        // The value 15, above the maximum of 10, is clamped to 10.
        AbyssHudState.INSTANCE.update(1, 15, 10);
        assertEquals(10, AbyssHudState.INSTANCE.snapshot().value());
        // -3 is raised to 0 and a maximum of 0 to 1, which keeps the fraction defined.
        AbyssHudState.INSTANCE.update(2, -3, 0);
        assertEquals(new AbyssHudState.Snapshot(AbyssHudState.Kind.ECLIPSE, 0, 1), AbyssHudState.INSTANCE.snapshot());
        // Kind 7 is neither frost nor eclipse, so nothing is shown.
        AbyssHudState.INSTANCE.update(7, 1, 1);
        assertFalse(AbyssHudState.INSTANCE.snapshot().visible());

        AbyssHudState.INSTANCE.update(1, 5, 10);
        var updatedAt = AbyssHudState.class.getDeclaredField("updatedAtMillis");
        updatedAt.setAccessible(true);
        // Moves the last update back 10,001 ms, just past the 10 s limit, without making the test
        // sleep.
        updatedAt.setLong(AbyssHudState.INSTANCE, System.currentTimeMillis() - 10_001L);
        assertFalse(AbyssHudState.INSTANCE.snapshot().visible(), "stale after 10 s");

        line("packet abyssicp:hud 1 1 5 10");
        assertTrue(AbyssHudRenderer.isActive());
        // Spectator mode alone switches the renderer off while the state itself is still visible.
        client.field_1724.spectator = true;
        assertFalse(AbyssHudRenderer.isActive());
        client.field_1724.spectator = false;
        line("packet abyssicp:hud 2 1 5 10");
        assertFalse(AbyssHudState.INSTANCE.snapshot().visible(), "another protocol version");

        line("packet abyssicp:hud 1 1 5 10");
        line("leave");
        Host.ticks(1);
        assertFalse(AbyssHudState.INSTANCE.snapshot().visible());
    }
}
