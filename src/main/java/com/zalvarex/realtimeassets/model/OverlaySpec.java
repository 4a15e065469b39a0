/*
 * Immutable position, size, layering, lifetime and fade settings for one overlay; normalized()
 * produces a copy with every bound applied.
 */
package com.zalvarex.realtimeassets.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record OverlaySpec(
    String id,
    String url,
    int x,
    int y,
    int width,
    int height,
    Anchor anchor,
    float opacity,
    int z,
    long ttlMs,
    boolean fullscreen,
    long fadeInMs,
    long fadeOutMs
) {
    /**
     * id, url, x, y and z pass through unchanged, even when null or negative. width, height, ttlMs
     * and both fade times are floored at zero, so a width of -5 becomes 0. Opacity is clamped to
     * 0–1, and a missing anchor becomes TOP_LEFT.
     */
    public OverlaySpec normalized() {
        return new OverlaySpec(
            id,
            url,
            x,
            y,
            Math.max(0, width),
            Math.max(0, height),
            anchor == null ? Anchor.TOP_LEFT : anchor,
            Math.max(0.0f, Math.min(1.0f, opacity)),
            z,
            Math.max(0L, ttlMs),
            fullscreen,
            Math.max(0L, fadeInMs),
            Math.max(0L, fadeOutMs)
        );
    }
}
