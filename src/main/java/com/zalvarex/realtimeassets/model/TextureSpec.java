/*
 * A named texture source with dimensions; normalized() raises width and height to at least 1, so
 * zero or negative sizes become 1, while name and URL stay as given.
 */
package com.zalvarex.realtimeassets.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record TextureSpec(String name, String url, int width, int height) {
    public TextureSpec normalized() {
        return new TextureSpec(name, url, Math.max(1, width), Math.max(1, height));
    }
}
