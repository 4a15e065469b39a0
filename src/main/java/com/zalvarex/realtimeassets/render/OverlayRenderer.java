/*
 * Paints the asset system's HUD layers each frame: a timed probe banner, every overlay from
 * AssetState, the web HUD, the cinematic and gacha renderers, and finally player badges down the
 * right edge, in that order. Each overlay gets a size fitted to the screen, a position from its
 * anchor and an alpha from its fade timings. An overlay whose asset is null shows a placeholder
 * box instead.
 */
package com.zalvarex.realtimeassets.render;

import com.zalvarex.realtimeassets.cache.RemoteAsset;
import com.zalvarex.realtimeassets.model.Anchor;
import com.zalvarex.realtimeassets.model.OverlaySpec;
import com.zalvarex.realtimeassets.state.AssetState;
import com.zalvarex.realtimeassets.web.WebRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class OverlayRenderer {
    /**
     * Written by showProbe and read while rendering; volatile so a write from another thread is
     * visible to the render thread.
     */
    private static volatile long probeUntilMillis;
    private static volatile String probeText = "KarmancosGen2.5";

    private OverlayRenderer() {}

    /**
     * A later call replaces both the text and the deadline.
     */
    public static void showProbe(String text, long ttlMillis) {
        probeText = text;
        probeUntilMillis = System.currentTimeMillis() + ttlMillis;
    }

    public static void render(class_332 graphics) {
        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();
        drawProbe(graphics, screenWidth);

        for (AssetState.OverlayEntry entry : AssetState.INSTANCE.overlays()) {
            draw(graphics, entry, screenWidth, screenHeight);
        }

        WebRuntime.INSTANCE.renderHud(graphics);
        CinematicRenderer.render(graphics);
        GachaItemRenderer.render(graphics);
        drawPlayerBadges(graphics, screenWidth);
    }

    private static void drawProbe(class_332 graphics, int screenWidth) {
        // Hidden once the deadline passes; before any showProbe call the deadline is 0, so nothing
        // shows.
        if (System.currentTimeMillis() > probeUntilMillis) return;
        // Width is at most 260 and leaves 8 pixels on each side of narrow screens; the bar is
        // centred but never starts left of x = 8.
        final int width = Math.min(260, screenWidth - 16);
        final int x = Math.max(8, (screenWidth - width) / 2);
        final int y = 8;
        // A 24-pixel tinted bar with 2-pixel white strips along its top and bottom edges.
        graphics.method_25294(x, y, x + width, y + 24, 0xE0207A35);
        graphics.method_25294(x, y, x + width, y + 2, 0xFFFFFFFF);
        graphics.method_25294(x, y + 22, x + width, y + 24, 0xFFFFFFFF);
        graphics.method_51433(class_310.method_1551().field_1772, probeText, x + 8, y + 8, 0xFFFFFFFF, false);
    }

    private static void draw(
        class_332 graphics,
        AssetState.OverlayEntry entry,
        int screenWidth,
        int screenHeight
    ) {
        OverlaySpec spec = entry.spec();
        // Fade and opacity only tint textures; the placeholder ignores them.
        final int color = alphaColor(effectiveOpacity(entry));
        RemoteAsset asset = entry.asset();

        // Fullscreen overlays stretch the whole texture over the screen, ignoring size, offset and
        // anchor.
        if (spec.fullscreen()) {
            if (asset == null) {
                drawPendingOverlay(graphics, spec, 0, 0, screenWidth, screenHeight);
                return;
            }
            final class_2960 texture = asset.textureForNow();
            graphics.method_25293(
                class_10799.field_56883,
                texture,
                0, 0,
                0.0F, 0.0F,
                screenWidth, screenHeight,
                asset.width(), asset.height(),
                asset.width(), asset.height(),
                color
            );
            return;
        }

        if (asset == null) {
            // The placeholder uses the requested size, or 180x96 when a dimension is unset, and
            // goes through the same fitting as a real texture.
            Size placeholder = fittedSize(
                spec.width() <= 0 ? 180 : spec.width(),
                spec.height() <= 0 ? 96 : spec.height(),
                spec.width(), spec.height(),
                screenWidth, screenHeight,
                spec.x(), spec.y()
            );
            final int placeholderX =
                anchoredX(spec.anchor(), spec.x(), placeholder.width(), screenWidth);
            final int placeholderY =
                anchoredY(spec.anchor(), spec.y(), placeholder.height(), screenHeight);
            drawPendingOverlay(
                graphics, spec,
                placeholderX, placeholderY,
                placeholder.width(), placeholder.height()
            );
            return;
        }

        // The natural size is the texture's pixel size; the full texture is sampled and scaled
        // into the fitted rectangle.
        Size size = fittedSize(
            asset.width(), asset.height(),
            spec.width(), spec.height(),
            screenWidth, screenHeight,
            spec.x(), spec.y()
        );
        final int x = anchoredX(spec.anchor(), spec.x(), size.width(), screenWidth);
        final int y = anchoredY(spec.anchor(), spec.y(), size.height(), screenHeight);
        final class_2960 texture = asset.textureForNow();
        graphics.method_25293(
            class_10799.field_56883,
            texture,
            x, y,
            0.0F, 0.0F,
            size.width(), size.height(),
            asset.width(), asset.height(),
            asset.width(), asset.height(),
            color
        );
    }

    private static void drawPendingOverlay(
        class_332 graphics,
        OverlaySpec spec,
        int x,
        int y,
        int width,
        int height
    ) {
        // A rectangle one pixel larger on every side is filled first, leaving a 1-pixel border
        // around the dark fill.
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, 0xFFFFCC33);
        graphics.method_25294(x, y, x + width, y + height, 0xCC2B2B2B);
        final String label = "Cargando overlay";
        // The id is cut to 18 characters and shown on a second line only when the box is at least
        // 34 pixels tall.
        final String id = spec.id().length() > 18
            ? spec.id().substring(0, 18)
            : spec.id();
        class_310 client = class_310.method_1551();
        graphics.method_51433(client.field_1772, label, x + 6, y + 6, 0xFFFFFFFF, false);
        if (height >= 34) {
            graphics.method_51433(
                client.field_1772,
                id,
                x + 6,
                y + 20,
                0xFFFFCC33,
                false
            );
        }
    }

    /**
     * Fills in a missing dimension from the natural aspect ratio, then shrinks but never enlarges
     * to fit the screen minus the absolute offset. E.g. natural 200x100 with requested width 50
     * gives height round(100 * 50 / 200) = 25; on a 320-wide screen with x = 300, maxWidth is 20,
     * so scale 0.4 gives 20x10.
     */
    private static Size fittedSize(
        int naturalWidth,
        int naturalHeight,
        int requestedWidth,
        int requestedHeight,
        int screenWidth,
        int screenHeight,
        int xOffset,
        int yOffset
    ) {
        int width = requestedWidth;
        int height = requestedHeight;
        if (width <= 0 && height <= 0) {
            width = naturalWidth;
            height = naturalHeight;
        } else if (width <= 0) {
            width = Math.round(naturalWidth * (float) height / Math.max(1, naturalHeight));
        } else if (height <= 0) {
            height = Math.round(naturalHeight * (float) width / Math.max(1, naturalWidth));
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        final int maxWidth = Math.max(
            1,
            screenWidth - Math.min(Math.abs(xOffset), Math.max(0, screenWidth - 1))
        );
        final int maxHeight = Math.max(
            1,
            screenHeight - Math.min(Math.abs(yOffset), Math.max(0, screenHeight - 1))
        );
        final float scale = Math.min(
            1.0F,
            Math.min(maxWidth / (float) width, maxHeight / (float) height)
        );
        return new Size(
            Math.max(1, Math.round(width * scale)),
            Math.max(1, Math.round(height * scale))
        );
    }

    /**
     * Badges stack downward from y = 8, right-aligned with an 8-pixel margin, each on a dark
     * backing 2 pixels larger on every side and 4 pixels below the previous badge.
     */
    private static void drawPlayerBadges(class_332 graphics, int screenWidth) {
        int y = 8;
        for (AssetState.PlayerBadgeEntry badge : AssetState.INSTANCE.playerBadges()) {
            AssetState.TextureEntry texture = badge.texture();
            final int width = texture.spec().width();
            final int height = texture.spec().height();
            final int x = screenWidth - width - 8;
            graphics.method_25294(x - 2, y - 2, x + width + 2, y + height + 2, 0xAA101010);
            graphics.method_25293(
                class_10799.field_56883,
                texture.asset().textureForNow(),
                x,
                y,
                0.0F,
                0.0F,
                width,
                height,
                texture.asset().width(),
                texture.asset().height(),
                texture.asset().width(),
                texture.asset().height(),
                0xFFFFFFFF
            );
            y += height + 4;
        }
    }

    /**
     * Opacity becomes alpha over white, e.g. 0.5 → round(127.5) = 128 → 0x80FFFFFF; values outside
     * 0..1 are clamped.
     */
    private static int alphaColor(float opacity) {
        final int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255.0F)));
        return (alpha << 24) | 0x00FFFFFF;
    }

    /**
     * Multiplies the spec opacity by the smaller of the fade-in and fade-out ramps, clamped to
     * 0..1. With fadeInMs 500, 250 ms after creation gives 0.5; fade-out applies only when
     * expiresAtMillis is positive, e.g. 100 ms left of a 400 ms fade gives 0.25.
     */
    private static float effectiveOpacity(AssetState.OverlayEntry entry) {
        OverlaySpec spec = entry.spec();
        final long now = System.currentTimeMillis();
        float factor = 1.0F;
        if (spec.fadeInMs() > 0L) {
            factor = Math.min(
                factor,
                (now - entry.createdAtMillis()) / (float) spec.fadeInMs()
            );
        }
        if (spec.fadeOutMs() > 0L && entry.expiresAtMillis() > 0L) {
            final long remaining = entry.expiresAtMillis() - now;
            factor = Math.min(factor, remaining / (float) spec.fadeOutMs());
        }
        return spec.opacity() * Math.max(0.0F, Math.min(1.0F, factor));
    }

    /**
     * Right anchors treat x as an inset from the right edge and centre anchors as an offset from
     * the middle; e.g. width 100 on a 320-wide screen with x = 10 gives 210 for right and 120 for
     * centre. Other anchors use x as given.
     */
    private static int anchoredX(
        Anchor anchor,
        int x,
        int width,
        int screenWidth
    ) {
        return switch (anchor) {
            case TOP_CENTER, CENTER, BOTTOM_CENTER -> (screenWidth - width) / 2 + x;
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> screenWidth - width - x;
            default -> x;
        };
    }

    /**
     * Same rule vertically: bottom anchors measure y up from the bottom edge, and centre rows
     * offset from the middle.
     */
    private static int anchoredY(
        Anchor anchor,
        int y,
        int height,
        int screenHeight
    ) {
        return switch (anchor) {
            case CENTER, CENTER_LEFT, CENTER_RIGHT -> (screenHeight - height) / 2 + y;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> screenHeight - height - y;
            default -> y;
        };
    }

    @Environment(EnvType.CLIENT)
    private record Size(int width, int height) {}
}
