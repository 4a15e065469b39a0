/*
 * A sound URL plus a volume; normalized() clamps the volume to 0–1, so 1.5 becomes 1.0, and leaves
 * the URL untouched, even when null.
 */
package com.zalvarex.realtimeassets.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record SoundSpec(String url, float volume) {
    public SoundSpec normalized() {
        return new SoundSpec(url, Math.max(0.0f, Math.min(1.0f, volume)));
    }
}
