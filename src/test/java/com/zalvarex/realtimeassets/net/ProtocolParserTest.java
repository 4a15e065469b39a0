/*
 * Checks how ProtocolParser and WebProtocolParser turn JSON objects into specs for overlays,
 * textures, sounds, cinematics and web overlays. It covers required fields, the defaults for
 * absent fields, the clamping of out-of-range numbers and how a patch merges into an existing
 * spec.
 */
package com.zalvarex.realtimeassets.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvarex.realtimeassets.model.Anchor;
import com.zalvarex.realtimeassets.model.CinematicSpec;
import com.zalvarex.realtimeassets.model.OverlaySpec;
import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.model.TextureSpec;
import com.zalvarex.realtimeassets.web.WebProtocolParser;
import com.zalvarex.realtimeassets.web.model.WebOverlaySpec;

import org.junit.jupiter.api.Test;

class ProtocolParserTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void overlayNeedsIdAndUrlAndNormalizesTheRest() {
        // Without url the parser throws IllegalArgumentException naming the missing field.
        assertEquals("Missing field: url", assertThrows(IllegalArgumentException.class,
                () -> ProtocolParser.overlay(json("{\"id\":\"a\"}"))).getMessage());
        assertEquals(new OverlaySpec("a", "u", 0, 0, 0, 0, Anchor.TOP_LEFT, 1.0F, 0, 0L, false, 0L, 0L),
                ProtocolParser.overlay(json("{\"id\":\"a\",\"url\":\"u\"}")));
        // Traced: width -2 becomes 0, opacity 3 becomes 1.0, ttlMs -1 and fadeInMs -5 become 0,
        // and the lower-case anchor name matches CENTER_RIGHT.
        assertEquals(new OverlaySpec("a", "u", 3, 4, 0, 7, Anchor.CENTER_RIGHT, 1.0F, 9, 0L, true, 0L, 5L),
                ProtocolParser.overlay(json("{\"id\":\"a\",\"url\":\"u\",\"x\":3,\"y\":4,\"width\":-2,\"height\":7,\"anchor\":\"center_right\","
                        + "\"opacity\":3,\"z\":9,\"ttlMs\":-1,\"fullscreen\":true,\"fadeInMs\":-5,\"fadeOutMs\":5}")));
    }

    @Test
    void overlayPatchKeepsWhatItDoesNotName() {
        OverlaySpec current = new OverlaySpec("a", "u", 1, 2, 3, 4, Anchor.BOTTOM_CENTER, 0.5F, 6, 7L, false, 8L, 9L);
        // The patch changes only y: its own id b is ignored, and a null url leaves u in place.
        assertEquals(new OverlaySpec("a", "u", 1, 20, 3, 4, Anchor.BOTTOM_CENTER, 0.5F, 6, 7L, false, 8L, 9L),
                ProtocolParser.overlayPatch(json("{\"id\":\"b\",\"y\":20,\"url\":null}"), current));
    }

    @Test
    void textureSoundAndCinematicDefaultsAndClamps() {
        // A height of 0 comes out as 1 and the absent number takes 12; a volume of 4 is capped at
        // 1.0.
        assertEquals(new TextureSpec("n", "u", 12, 1), ProtocolParser.texture(json("{\"name\":\"n\",\"url\":\"u\",\"height\":0}")));
        assertEquals(new SoundSpec("u", 1.0F), ProtocolParser.sound(json("{\"url\":\"u\",\"volume\":4}")));
        assertEquals(new CinematicSpec("karmancos_preview", "", 6000L, true, "default:cinematic_impact", 1.0F),
                ProtocolParser.cinematic(json("{}")));
        // durationMs 90000 is capped at 30000 and 5 is raised to 1000. A blank soundUrl falls back
        // to the default impact sound, and a negative volume becomes 0.
        assertEquals(new CinematicSpec("x", "Alex", 30000L, false, "default:cinematic_impact", 0.0F),
                ProtocolParser.cinematic(json("{\"id\":\"x\",\"player\":\"Alex\",\"durationMs\":90000,\"showSkin\":false,\"soundUrl\":\" \",\"soundVolume\":-1}")));
        assertEquals(1000L, ProtocolParser.cinematic(json("{\"durationMs\":5}")).durationMs());
    }

    @Test
    void webOverlayReadsSourceAndLayoutFirstAndChecksItsId() {
        WebOverlaySpec spec = WebProtocolParser.overlay(json("{\"id\":\" w \",\"template\":\"t\",\"source\":{\"name\":\"s\",\"url\":\"https://m/\"},"
                + "\"x\":1,\"layout\":{\"x\":2,\"width\":0,\"height\":9000},\"data\":{\"d\":1},\"variables\":{\"v\":1}}"));
        // The id is trimmed, source.name replaces template, and layout.x wins over the top-level
        // x. Width 0 becomes 360, height 9000 is capped at 4096, and state is taken from
        // variables, not data.
        assertEquals("w", spec.id());
        assertEquals("s", spec.template());
        assertEquals("https://m/", spec.moduleUrl());
        assertEquals(2, spec.x());
        assertEquals(360, spec.width());
        assertEquals(4096, spec.height());
        assertEquals(json("{\"v\":1}"), spec.state());
        // An id containing a space is refused.
        assertThrows(IllegalArgumentException.class, () -> WebProtocolParser.overlay(json("{\"id\":\"a b\"}")));
        // The patch keeps the spec's id and state and changes only the opacity it names.
        WebOverlaySpec patched = WebProtocolParser.overlayPatch(json("{\"id\":\"other\",\"opacity\":0.5}"), spec);
        assertEquals("w", patched.id());
        assertEquals(0.5F, patched.opacity());
        assertEquals(spec.state(), patched.state());
    }
}
