/*
 * Routes drawing and input for a transparent overlay screen between a WebHudSurface and the gacha
 * state held by WebRuntime. While a gacha session is open, clicks reach the surface only when
 * WebRuntime accepts web input. Otherwise a left press is matched to its release natively: it
 * fires a banner action, or it advances the sequence. Outside a session a press goes first to
 * handleHudClick and reaches the surface only if that call did not take it, and the release
 * follows the same route. The three capture fields carry that decision from press to release and
 * are reset when the screen is torn down.
 */
package com.zalvarex.realtimeassets.web.screen;

import com.zalvarex.realtimeassets.render.GachaItemRenderer;
import com.zalvarex.realtimeassets.web.WebHudSurface;
import com.zalvarex.realtimeassets.web.WebRuntime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class WebInteractionScreen extends class_437 {
    private final WebHudSurface surface;
    /**
     * Set when handleHudClick took the last press outside a session, so the matching release skips
     * the surface.
     */
    private boolean nativeClickCaptured;
    private boolean sequenceClickCaptured;
    /**
     * Non-blank only between a left press on a banner action and its release; holds what
     * gachaBannerActionAt returned at the press.
     */
    private String bannerActionCaptured = "";

    public WebInteractionScreen(WebHudSurface surface) {
        super(class_2561.method_43470("Interfaz web"));
        this.surface = surface;
    }

    @Override
    protected void method_25426() {
        // Focus follows whether WebRuntime accepts web gacha input at the moment this runs.
        surface.setFocus(WebRuntime.INSTANCE.acceptsGachaWebInput());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // An open session gets an opaque fill behind the surface; otherwise the game stays visible
        // underneath.
        if (WebRuntime.INSTANCE.isGachaSessionOpen()) {
            context.method_25294(0, 0, field_22789, field_22790, 0xFF090A08);
        }
        // render reports whether a web frame was drawn, and that result picks the status line
        // below.
        boolean webFrame = surface.render(context);
        GachaItemRenderer.render(context);
        // With a gacha overlay spec present, the ALT hint is skipped. A syncing message shows
        // until a frame arrives, then a native-control banner shows while web input is
        // unavailable.
        if (WebRuntime.INSTANCE.gachaOverlaySpec() != null) {
            if (!webFrame) {
                String status = "SINCRONIZANDO DESTINO…";
                context.method_25300(field_22793, status, field_22789 / 2, field_22790 - 28, 0xFFD8D2C8);
            } else if (WebRuntime.INSTANCE.gachaInputUnavailable()) {
                String status = "CONTROL NATIVO ACTIVO · ESC PARA SALIR";
                int statusWidth = field_22793.method_1727(status) + 18;
                context.method_25294((field_22789 - statusWidth) / 2, 14, (field_22789 + statusWidth) / 2, 32,
                        0xE012130F);
                context.method_25300(field_22793, status, field_22789 / 2, 19, 0xFFE4DFDA);
            }
            return;
        }
        String hint = "Mantén ALT para interactuar · suelta para jugar";
        int hintWidth = field_22793.method_1727(hint) + 16;
        // The right edge is capped at width minus 8 so a long hint stays on screen.
        context.method_25294(8, field_22790 - 28, Math.min(field_22789 - 8, 8 + hintWidth), field_22790 - 8,
                0xB0060A16);
        context.method_25303(field_22793, hint, 16, field_22790 - 22, 0xFFD8E7FF);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Renderizado explícitamente vacío: el HUD debe quedar transparente.
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (WebRuntime.INSTANCE.acceptsGachaWebInput()) {
            surface.mouseMoved(mouseX, mouseY);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Every branch returns true, and the session branch decides only what the press records,
        // not what happens on release.
        if (WebRuntime.INSTANCE.isGachaSessionOpen()) {
            WebRuntime.GachaPhase phase = WebRuntime.INSTANCE.gachaPhase();
            if (phase == WebRuntime.GachaPhase.BANNER) {
                if (WebRuntime.INSTANCE.acceptsGachaWebInput()) {
                    surface.mouseClicked(click, false);
                } else if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    // The action fires only if the release lands on the same action (see the
                    // release handler).
                    bannerActionCaptured = WebRuntime.INSTANCE.gachaBannerActionAt(click.comp_4798(), click.comp_4799());
                }
            } else if (phase == WebRuntime.GachaPhase.SEQUENCE && click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                sequenceClickCaptured = true;
            }
            return true;
        }
        // A native HUD hit takes priority over the surface, and the result is stored so the
        // release skips the surface too.
        nativeClickCaptured = WebRuntime.INSTANCE.handleHudClick(click.comp_4798(), click.comp_4799());
        if (!nativeClickCaptured) {
            surface.mouseClicked(click, doubled);
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (WebRuntime.INSTANCE.isGachaSessionOpen()) {
            // Banner capture is checked before sequence capture. Each is cleared before it acts,
            // so one press yields at most one action.
            if (!bannerActionCaptured.isBlank()) {
                String pressedAction = bannerActionCaptured;
                bannerActionCaptured = "";
                // The release must be the left button over the same action; pressing on one action
                // and releasing elsewhere cancels it.
                if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT && pressedAction.equals(
                        WebRuntime.INSTANCE.gachaBannerActionAt(click.comp_4798(), click.comp_4799()))) {
                    WebRuntime.INSTANCE.dispatchGachaBannerFallback(pressedAction);
                }
            } else if (sequenceClickCaptured) {
                sequenceClickCaptured = false;
                // The phase is checked again so a sequence that ended between press and release
                // isn't advanced.
                if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT && WebRuntime.INSTANCE.gachaPhase() == WebRuntime.GachaPhase.SEQUENCE) {
                    WebRuntime.INSTANCE.advanceActiveGachaSequence();
                }
            } else if (WebRuntime.INSTANCE.gachaPhase() == WebRuntime.GachaPhase.BANNER
                    && WebRuntime.INSTANCE.acceptsGachaWebInput()) {
                surface.mouseReleased(click);
            }
            return true;
        }
        if (nativeClickCaptured) {
            nativeClickCaptured = false;
        } else {
            surface.mouseReleased(click);
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (WebRuntime.INSTANCE.acceptsGachaWebInput()) {
            surface.mouseScrolled(mouseX, mouseY, verticalAmount);
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // During a session, ESC dismisses the gacha and all other keys are swallowed, so neither
        // the superclass nor the surface sees them.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && WebRuntime.INSTANCE.isGachaSessionOpen()) {
            WebRuntime.INSTANCE.dismissActiveGacha();
            return true;
        }
        if (WebRuntime.INSTANCE.isGachaSessionOpen()) {
            return true;
        }
        // Outside a session the superclass handles the key first, and the surface gets only keys
        // it left unhandled.
        if (super.method_25404(input)) {
            return true;
        }
        surface.keyPressed(input);
        return true;
    }

    @Override
    public boolean method_16803(class_11908 input) {
        if (!WebRuntime.INSTANCE.isGachaSessionOpen() && WebRuntime.INSTANCE.acceptsGachaWebInput()) {
            surface.keyReleased(input);
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!WebRuntime.INSTANCE.isGachaSessionOpen() && WebRuntime.INSTANCE.acceptsGachaWebInput()) {
            surface.charTyped(input);
        }
        return true;
    }

    @Override
    public void method_25432() {
        // Clears the capture state and focus before telling WebRuntime the screen is gone, so a
        // stale press can't fire on a later screen.
        bannerActionCaptured = "";
        sequenceClickCaptured = false;
        nativeClickCaptured = false;
        surface.setFocus(false);
        WebRuntime.INSTANCE.onInteractionScreenRemoved();
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
