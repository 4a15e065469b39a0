/*
 * An immutable description of a cinematic: its id, target player, length in milliseconds, skin
 * flag and accompanying sound.
 */
package com.zalvarex.realtimeassets.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CinematicSpec(
    String id,
    String player,
    long durationMs,
    boolean showSkin,
    String soundUrl,
    float soundVolume
) {
    /**
     * Returns a copy with defaults and clamps applied. A blank or null id or sound URL gets a
     * fixed fallback, and a null player becomes empty. Duration is held to 1000–30000 ms, so 45000
     * becomes 30000 and 200 becomes 1000, and volume is held to 0–1.
     */
    public CinematicSpec normalized() {
        return new CinematicSpec(
            id == null || id.isBlank() ? "karmancos_preview" : id,
            player == null ? "" : player,
            Math.max(1000L, Math.min(30000L, durationMs)),
            showSkin,
            soundUrl == null || soundUrl.isBlank() ? "default:cinematic_impact" : soundUrl,
            Math.max(0.0f, Math.min(1.0f, soundVolume))
        );
    }
}
