/*
 * Nine anchor points forming a three-by-three grid of top, center and bottom rows by left, center
 * and right columns; OverlaySpec falls back to TOP_LEFT when none is given.
 */
package com.zalvarex.realtimeassets.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum Anchor {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT
}
