/*
 * Holds one web overlay's id, template, module URL, position, size, anchor, opacity, layer,
 * interactivity, lifetime and JSON state; normalized() returns a cleaned copy that rejects bad ids
 * and gives every other field a default or a clamp.
 */
package com.zalvarex.realtimeassets.web.model;

import com.zalvarex.realtimeassets.model.Anchor;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record WebOverlaySpec(
        String id,
        String template,
        String moduleUrl,
        int x,
        int y,
        int width,
        int height,
        Anchor anchor,
        float opacity,
        int z,
        boolean interactive,
        long ttlMs,
        JsonObject state
) {
    /**
     * The id must be 1 to 64 letters, digits, underscores, dots, colons or hyphens, and matches()
     * requires the whole trimmed string to fit.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-zA-Z0-9_.:-]{1,64}");

    public WebOverlaySpec normalized() {
        String normalizedId = id == null ? "" : id.trim();
        // A null id becomes empty here, which fails the pattern, so a missing id throws rather
        // than getting a default.
        if (!SAFE_ID.matcher(normalizedId).matches()) {
            throw new IllegalArgumentException("Invalid web overlay id: " + normalizedId);
        }

        // Only the template gets a named fallback; a null module URL becomes an empty string.
        String normalizedTemplate = template == null || template.isBlank() ? "mission-card" : template.trim();
        String normalizedModule = moduleUrl == null ? "" : moduleUrl.trim();

        // Sizes of zero or less take defaults before clamping to 1..4096 (width 0 gives 360, width
        // 5000 gives 4096). Opacity is clamped to 0..1, ttlMs is floored at 0, and state is
        // deep-copied so later edits to the caller's object don't reach the copy.
        return new WebOverlaySpec(
                normalizedId,
                normalizedTemplate,
                normalizedModule,
                x,
                y,
                Math.max(1, Math.min(4096, width <= 0 ? 360 : width)),
                Math.max(1, Math.min(4096, height <= 0 ? 180 : height)),
                anchor == null ? Anchor.TOP_LEFT : anchor,
                Math.max(0.0F, Math.min(1.0F, opacity)),
                z,
                interactive,
                Math.max(0L, ttlMs),
                state == null ? new JsonObject() : state.deepCopy()
        );
    }
}
