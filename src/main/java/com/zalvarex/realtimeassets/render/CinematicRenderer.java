/*
 * Draws every cinematic entry in AssetState as a timed overlay: two tilted letterbox mattes close
 * in from the top and bottom, and an optional player model wipes in on the right. render reads the
 * clock once, and draw turns each entry's createdAtMillis into an elapsed time. matteAmount phases
 * scale with durationMs, while the reveal, impact and flare marks are fixed milliseconds. For each
 * entry the code draws the player with both hand items cleared, then both mattes, then a second
 * player pass that keeps the main-hand item, so that item sits above the mattes. All easing
 * helpers clamp their input to 0..1 first.
 */
package com.zalvarex.realtimeassets.render;

import com.zalvarex.realtimeassets.state.AssetState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_742;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class CinematicRenderer {
    /**
     * This is the largest tilt either matte reaches, reached when smoothstep(amount) is 1.
     */
    private static final float MATTE_ANGLE = (float) Math.toRadians(4.0D);

    private CinematicRenderer() {}

    public static void prewarm() {}

    public static void render(class_332 context) {
        int width = context.method_51421();
        int height = context.method_51443();
        // A single timestamp per frame keeps all entries in step with each other.
        long now = System.currentTimeMillis();

        for (AssetState.CinematicEntry entry : AssetState.INSTANCE.cinematics())
            draw(context, entry, width, height, now);
    }

    private static void draw(class_332 context, AssetState.CinematicEntry entry, int width, int height, long now) {
        // The clamp keeps an entry created after now at elapsed 0 instead of at a negative time.
        long elapsed = Math.max(0L, now - entry.createdAtMillis());
        float amount = matteAmount(elapsed, entry.spec().durationMs());
        // Below this threshold the whole entry is skipped, including both player passes.
        if (amount <= 0.001F) return;

        // The two jolts at 2945 ms and 5090 ms are fixed times that do not scale with durationMs.
        // They can be negative, so the edges briefly overshoot in both directions.
        float impactPulse = dampedPulse(elapsed, 2945L, 0.022F) + dampedPulse(elapsed, 5090L, 0.028F);
        float edgeAmount = Math.min(1.035F, amount + impactPulse);
        // At amount 0 the top edge sits 3.5% above the screen; at 1 it sits at 22.5% of the
        // height. For example, a height of 480 gives centerY 108 and bottomY 372.
        float centerY = lerp(-height * 0.035F, height * 0.225F, edgeAmount);
        float bottomY = height - centerY;
        float angle = MATTE_ANGLE * smoothstep(amount);

        if (entry.spec().showSkin()) drawPlayerPass(context, entry, width, height, elapsed, amount, false);

        // The top matte uses -angle and the bottom uses +angle, so the two bars tilt as mirror
        // images.
        drawMatte(context, width, height, centerY, -angle, true, elapsed);
        drawMatte(context, width, height, bottomY, angle, false, elapsed);

        if (entry.spec().showSkin()) drawPlayerPass(context, entry, width, height, elapsed, amount, true);
    }

    /**
     * The matrix is moved to the middle of the edge line and rotated, so every fill below uses
     * local coordinates where y = 0 is the edge. Overscan (at least 32 px, or width/8) stops the
     * rotated ends from leaving gaps. For example, 1920x1080 gives overscan 240, glow 6 and core
     * 1.
     */
    private static void drawMatte(class_332 context, int width, int height, float edgeY, float angle, boolean top, long elapsed) {
        int overscan = Math.max(32, width / 8);
        int glow = Math.max(2, height / 180);
        int core = Math.max(1, height / 720);

        context.method_51448().pushMatrix();
        context.method_51448().translate(width * 0.5F, edgeY);
        context.method_51448().rotate(angle);

        int left = -width / 2 - overscan;
        int right = width / 2 + overscan;
        // The solid body extends away from the screen centre: upward for the top bar and downward
        // for the bottom bar.
        if (top) {
            context.method_25294(left, -height - overscan, right, 0, 0xFC020306);
        } else {
            context.method_25294(left, 0, right, height + overscan, 0xFC020306);
        }

        context.method_25294(left, -glow * 2, right, glow * 2, 0x20478FFF);
        context.method_25294(left, -glow, right, glow, 0x505EAFFF);
        context.method_25294(left, -core, right, core + 1, 0xF2F6FBFF);
        // This thin accent line lies just inside the core, on the side facing the screen centre,
        // for both bars.
        context.method_25294(left, top ? core + 1 : -core - 2, right, top ? core + 2 : -core - 1, 0xB04D9DFF);

        // The flare peaks at elapsed 5090 and falls linearly to zero 190 ms either side. At 5185
        // ms, amount 0.5 with glow 6 gives flare round(7.5) = 8.
        float flareAmount = 1F - clamp(Math.abs(elapsed - 5090L) / 190F);
        int flare = Math.round(glow * 2.5F * flareAmount);
        if (flare > 0) {
            context.method_25294(left, -flare, right, flare, 0x48589FFF);
            context.method_25294(left, -core - 1, right, core + 2, 0xFFFFFFFF);
        }

        drawEnergyDashes(context, left, right, top ? glow + 6 : -glow - 7, elapsed, top);
        // This pops the matrix pushed at the start; the push and pop must stay paired.
        context.method_51448().popMatrix();
    }

    private static void drawEnergyDashes(class_332 context, int left, int right, int y, long elapsed, boolean top) {
        int span = right - left;
        int segment = Math.max(42, span / 8);
        int gap = Math.max(70, span / 5);
        // Dashes drift at 0.28 px/ms on the top bar and -0.24 px/ms on the bottom bar. Java's %
        // keeps the sign, so the bottom travel is 0 or negative, and adding gap brings it back
        // into (0, gap].
        int travel = (int) ((elapsed * (top ? 0.28D : -0.24D)) % gap);
        int directionOffset = top ? travel : gap + travel;
        int dashY = top ? y : y - 1;

        // Starting one gap left of left and running one gap past right means the dashes scroll
        // without a visible seam. For example, span 2400 gives segments of 300 px every 480 px.
        for (int x = left - gap + directionOffset; x < right + gap; x += gap) {
            context.method_25294(x, dashY - 1, Math.min(right, x + segment), dashY + 2, 0x305294FF);
            context.method_25294(x + segment / 8, dashY, Math.min(right, x + segment), dashY + 1, 0xF5FFFFFF);
        }
    }

    private static void drawPlayerPass(class_332 context, AssetState.CinematicEntry entry, int width, int height, long elapsed, float matteAmount, boolean weaponOnly) {
        class_742 player = findPlayer(entry.spec().player());
        if (player == null) return;

        // The reveal eases in from 2050 to 2770 ms. The exit slide runs from 4920 to 5540 ms, and
        // the clip closes from 5230 to 5650 ms. visibility is the smallest of these and the matte
        // amount.
        float reveal = easeOutQuint(clamp((elapsed - 2050L) / 720F));
        float exitProgress = easeInCubic(clamp((elapsed - 4920L) / 620F));
        float exitClip = 1F - smoothstep(clamp((elapsed - 5230L) / 420F));
        float visibility = Math.min(1F, Math.min(matteAmount, Math.min(reveal, exitClip)));
        if (visibility <= 0.01F) return;

        int boxHeight = Math.max(250, Math.round(height * 0.78F));
        int targetCenterX = Math.round(width * 0.80F);
        int slide = Math.round((1F - reveal) * width * 0.24F);
        int exitSlide = Math.round(exitProgress * width * 0.28F);
        // This is a damped sine that starts at 2945 ms, with an amplitude of about 0.9% of the
        // width and a 420 ms decay. Before 2945 the max() yields sin(0), which is 0.
        int settle = Math.round((float) (Math.sin(Math.max(0L, elapsed - 2945L) * 0.012D) * Math.exp(-Math.max(0L, elapsed - 2945L) / 420D) * width * 0.009D));
        int y1 = Math.round(height * 0.30F);
        int y2 = y1 + boxHeight;
        int horizontalOffset = slide + exitSlide + settle;

        int canvasHalfWidth = Math.round(width * 0.32F);
        int canvasLeft = targetCenterX - canvasHalfWidth + horizontalOffset;
        int canvasRight = targetCenterX + canvasHalfWidth + horizontalOffset;
        // As visibility rises, the left edge of the region moves from canvasRight to canvasLeft.
        // With width 1920 and no offset the canvas spans 922..2150, so visibility 0.5 gives
        // revealLeft 1536.
        int revealLeft = Math.round(lerp(canvasRight, canvasLeft, visibility));

        // Every later exit path, including the early return in the weapon pass, must balance this
        // call with method_44380.
        context.method_44379(Math.max(0, Math.min(width, revealLeft)), 0, width, height);

        // A new render state is built on each pass, so the edits below never touch the player
        // entity itself.
        class_10055 renderState = animatedState(player);
        keepOnlyMainHandItem(renderState);

        if (weaponOnly)
        {
            // The weapon pass draws nothing when method_65606 reports true for the state from
            // method_65578.
            if (renderState.method_65578().method_65606()) {
                context.method_44380();
                return;
            }

            renderState.field_53333 = true;
            renderState.field_53461 = true;
        }
        else
        {
            clearHeldItems(renderState);
        }

        renderState.field_53446 = 209F;
        renderState.field_53447 = 10F;
        renderState.field_53448 = 3F;

        float entityScale = boxHeight * 0.66F;
        Vector3f translation = new Vector3f(0F, renderState.field_53330 * 0.57F, 0F);
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(-3.0D));
        Quaternionf cameraAngle = new Quaternionf().rotateX((float) Math.toRadians(-3.0D));

        context.method_70856(renderState, entityScale, translation, rotation, cameraAngle, canvasLeft, 0, canvasRight, y2);
        context.method_44380();
    }

    /**
     * The first pass calls this to reset both hand item fields and their paired states, so no held
     * item is drawn under the mattes.
     */
    private static void clearHeldItems(class_10055 state) {
        state.field_63602 = class_1799.field_8037;
        state.field_55307.method_65605();
        state.field_63601 = class_1799.field_8037;
        state.field_55305.method_65605();
    }

    /**
     * This blanks the field_534xx and field_55309 item slots and the related fields. It then
     * clears only the hand pair on the side picked by comparing field_55303 with
     * class_1306.field_6183, leaving the other hand's item in place.
     */
    private static void keepOnlyMainHandItem(class_10055 state) {
        state.field_55309 = class_1799.field_8037;

        state.field_53418 = class_1799.field_8037;
        state.field_53419 = class_1799.field_8037;
        state.field_53420 = class_1799.field_8037;

        state.field_53467.method_65605();

        state.field_55315 = null;
        state.field_55316 = null;
        state.field_53532 = false;

        state.field_53526 = null;
        state.field_53527 = null;
        state.field_53539 = 0;
        state.field_53540 = 0;

        if (state.field_55303 == class_1306.field_6183) {
            state.field_63602 = class_1799.field_8037;
            state.field_55307.method_65605();
        } else {
            state.field_63601 = class_1799.field_8037;
            state.field_55305.method_65605();
        }
    }

    /**
     * The raw class_897 renderer is why the rawtypes and unchecked warnings are suppressed. The
     * state is filled at the current tick progress, and field_61820, field_61823 and field_61821
     * are then overwritten. Any renderer state that is not a class_10055 throws
     * IllegalStateException.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class_10055 animatedState(class_742 player) {
        class_310 client = class_310.method_1551();
        class_897 renderer = client.method_1561().method_3953(player);
        float tickProgress = client.method_61966().method_60637(false);
        class_10017 state = renderer.method_55269();
        renderer.method_62354(player, state, tickProgress);
        state.field_61820 = 0xF000F0;
        state.field_61823.clear();
        state.field_61821 = 0;
        if (state instanceof class_10055 playerState) return playerState;
        throw new IllegalStateException("Player renderer returned " + state.getClass().getSimpleName());
    }

    /**
     * This returns null when client.field_1687 is null. A blank name picks client.field_1724.
     * Otherwise the first case-insensitive name match is returned, falling back to
     * client.field_1724, which the caller's null check also covers.
     */
    private static class_742 findPlayer(String requestedName) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return null;
        if (requestedName == null || requestedName.isBlank()) return client.field_1724;
        return client.field_1687.method_18456().stream().filter(player -> player.method_5477().getString().equalsIgnoreCase(requestedName)).findFirst().orElse(client.field_1724);
    }

    /**
     * With durationMs 6000 the phases are 1760, 2945, 4780, 5080 and 5780. The matte eases in,
     * holds at 1, swells to 1.015, then falls to 0. With 1200 they become 400, 600, 1000, 1160 and
     * 1460, so the floors run past the duration. The Math.max(1L, ...) guards stop a division by
     * zero when two phase marks are equal.
     */
    private static float matteAmount(long elapsed, long duration) {
        long enterStart = Math.min(1760L, duration / 3L);
        long impact = Math.min(2945L, duration / 2L);
        long anticipation = Math.max(impact + 400L, duration - 1220L);
        long release = Math.max(anticipation + 160L, duration - 920L);
        long exitEnd = Math.max(release + 300L, duration - 220L);

        if (elapsed < enterStart) return 0F;
        if (elapsed < impact) return easeOutQuint(clamp((float) (elapsed - enterStart) / Math.max(1L, impact - enterStart)));
        if (elapsed < anticipation) return 1F;
        if (elapsed < release) return 1F + 0.015F * smoothstep(clamp((float) (elapsed - anticipation) / Math.max(1L, release - anticipation)));
        if (elapsed < exitEnd) return 1.015F * (1F - easeInCubic(clamp((float) (elapsed - release) / Math.max(1L, exitEnd - release))));
        return 0F;
    }

    /**
     * The pulse is non-zero only from 0 to 0.7 s after center: a 22 rad/s sine decaying as
     * e^(-7t), scaled by strength.
     */
    private static float dampedPulse(long elapsed, long center, float strength) {
        float t = (elapsed - center) / 1000F;
        if (t < 0F || t > 0.70F) return 0F;
        return (float) (Math.sin(t * 22.0D) * Math.exp(-t * 7.0D) * strength);
    }

    /**
     * This computes 1 - (1 - x)^5, which front-loads the motion: an input of 0.5 gives 0.96875.
     */
    private static float easeOutQuint(float value) {
        float inverse = 1F - clamp(value);
        return 1F - inverse * inverse * inverse * inverse * inverse;
    }

    private static float easeInCubic(float value) {
        float t = clamp(value);
        return t * t * t;
    }

    /**
     * This computes 3t² - 2t³, which is flat at both ends and gives 0.5 for 0.5.
     */
    private static float smoothstep(float value) {
        float t = clamp(value);
        return t * t * (3F - 2F * t);
    }

    private static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}
