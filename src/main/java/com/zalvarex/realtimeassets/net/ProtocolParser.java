/*
 * Turns gson JsonObjects into overlay, texture, sound and cinematic spec records, and passes each
 * record through normalized() before returning it. Required fields go through requiredString,
 * which throws IllegalArgumentException when the key is absent or JSON null. Every other field
 * uses an optional helper that returns a fallback in those same two cases. overlayPatch merges a
 * partial message onto an existing OverlaySpec, so keys left out keep their current values.
 * Conversion errors from gson's getAs methods reach the caller unchanged.
 */
package com.zalvarex.realtimeassets.net;

import com.zalvarex.realtimeassets.model.Anchor;
import com.zalvarex.realtimeassets.model.CinematicSpec;
import com.zalvarex.realtimeassets.model.OverlaySpec;
import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.model.TextureSpec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ProtocolParser {
    private ProtocolParser() {}

    /**
     * Only id and url must be present; position, size, z and all timings default to 0, anchor to
     * TOP_LEFT, opacity to 1.0 and fullscreen to false.
     */
    public static OverlaySpec overlay(JsonObject json) {
        return new OverlaySpec(
                requiredString(json, "id"),
                requiredString(json, "url"),
                optionalInt(json, "x", 0),
                optionalInt(json, "y", 0),
                optionalInt(json, "width", 0),
                optionalInt(json, "height", 0),
                optionalAnchor(json, "anchor", Anchor.TOP_LEFT),
                optionalFloat(json, "opacity", 1.0F),
                optionalInt(json, "z", 0),
                optionalLong(json, "ttlMs", 0L),
                optionalBoolean(json, "fullscreen", false),
                optionalLong(json, "fadeInMs", 0L),
                optionalLong(json, "fadeOutMs", 0L)
        ).normalized();
    }

    /**
     * The id always comes from current, never from the JSON. Each other field falls back to
     * current's value, so {"x":null,"y":5} on a spec with x=10 keeps x=10 and sets y=5. JSON null
     * therefore cannot clear a field.
     */
    public static OverlaySpec overlayPatch(JsonObject json, OverlaySpec current) {
        return new OverlaySpec(
                current.id(),
                optionalString(json, "url", current.url()),
                optionalInt(json, "x", current.x()),
                optionalInt(json, "y", current.y()),
                optionalInt(json, "width", current.width()),
                optionalInt(json, "height", current.height()),
                optionalAnchor(json, "anchor", current.anchor()),
                optionalFloat(json, "opacity", current.opacity()),
                optionalInt(json, "z", current.z()),
                optionalLong(json, "ttlMs", current.ttlMs()),
                optionalBoolean(json, "fullscreen", current.fullscreen()),
                optionalLong(json, "fadeInMs", current.fadeInMs()),
                optionalLong(json, "fadeOutMs", current.fadeOutMs())
        ).normalized();
    }

    /**
     * Width and height default to 12 each when omitted.
     */
    public static TextureSpec texture(JsonObject json) {
        return new TextureSpec(
                requiredString(json, "name"),
                requiredString(json, "url"),
                optionalInt(json, "width", 12),
                optionalInt(json, "height", 12)
        ).normalized();
    }

    public static SoundSpec sound(JsonObject json) {
        return new SoundSpec(requiredString(json, "url"), optionalFloat(json, "volume", 1.0F)).normalized();
    }

    /**
     * Every field is optional, so an empty object still yields a spec: 6000 ms duration, showSkin
     * true, and an empty player name, which CinematicRenderer.findPlayer treats as the local
     * player.
     */
    public static CinematicSpec cinematic(JsonObject json) {
        return new CinematicSpec(
                optionalString(json, "id", "karmancos_preview"),
                optionalString(json, "player", ""),
                optionalLong(json, "durationMs", 6000L),
                optionalBoolean(json, "showSkin", true),
                optionalString(json, "soundUrl", "default:cinematic_impact"),
                optionalFloat(json, "soundVolume", 1.0F)
        ).normalized();
    }

    /**
     * A present primitive is converted by getAsString, so a number 5 comes back as "5" instead of
     * failing.
     */
    public static String requiredString(JsonObject json, String field) {
        JsonElement element = json.get(field);
        if (element == null || element.isJsonNull()) throw new IllegalArgumentException("Missing field: " + field);
        return element.getAsString();
    }

    /**
     * The optional helpers only default on an absent or null value. A present value of the wrong
     * type, such as "abc" for an int, throws from gson instead of falling back.
     */
    private static String optionalString(JsonObject json, String field, String fallback) {
        JsonElement element = json.get(field);
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    private static int optionalInt(JsonObject json, String field, int fallback) {
        JsonElement element = json.get(field);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    private static long optionalLong(JsonObject json, String field, long fallback) {
        JsonElement element = json.get(field);
        return element == null || element.isJsonNull() ? fallback : element.getAsLong();
    }

    private static float optionalFloat(JsonObject json, String field, float fallback) {
        JsonElement element = json.get(field);
        return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
    }

    private static boolean optionalBoolean(JsonObject json, String field, boolean fallback) {
        JsonElement element = json.get(field);
        return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
    }

    private static Anchor optionalAnchor(JsonObject json, String field, Anchor fallback) {
        JsonElement element = json.get(field);
        // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of the
        // default locale's casing rules. A name with no matching Anchor constant throws
        // IllegalArgumentException from valueOf.
        return element == null || element.isJsonNull() ? fallback : Anchor.valueOf(element.getAsString().toUpperCase(Locale.ROOT));
    }
}
