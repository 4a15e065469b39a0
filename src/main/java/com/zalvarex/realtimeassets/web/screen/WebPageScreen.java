/*
 * Shows one web page full-screen through an MCEF browser that is created on first init and closed
 * at teardown. The browser is sized in window pixels, so mouse positions are rescaled from screen
 * coordinates before being forwarded; keys and typed characters pass straight through. Each render
 * draws the browser texture and retries pushing the initial data into the page, up to 12 times at
 * least 500 ms apart.
 */
package com.zalvarex.realtimeassets.web.screen;

import com.zalvarex.realtimeassets.web.WebTextureRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.dimaskama.mcef.api.MCEFApi;
import net.dimaskama.mcef.api.MCEFBrowser;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class WebPageScreen extends class_437 {
    private static final Gson GSON = new Gson();

    private final MCEFApi api;
    private final String url;
    private final JsonObject initialData;
    /**
     * Null before the first init and after teardown, and every handler checks it.
     */
    private MCEFBrowser browser;
    /**
     * Browser size in window pixels, kept at least 1; used as the target scale for mouse input.
     */
    private int browserWidth = 1;
    private int browserHeight = 1;
    private long openedAtMillis;
    private long nextDataInjectionMillis;
    /**
     * Counts injection pushes; repeated pushes give a page that loads after an early attempt more
     * chances to receive the data.
     */
    private int dataInjectionAttempts;

    public WebPageScreen(MCEFApi api, String url, JsonObject initialData) {
        super(class_2561.method_43470("Karmancos Web"));
        this.api = api;
        this.url = url;
        // The deep copy keeps later changes to the caller's object out of what gets injected.
        this.initialData = initialData == null ? new JsonObject() : initialData.deepCopy();
    }

    @Override
    protected void method_25426() {
        // Repeated init calls reuse the existing browser and only resync its size and focus.
        if (browser == null) {
            browser = api.createBrowser(url, false);
            browser.getCefBrowser().setWindowlessFrameRate(45);
            openedAtMillis = System.currentTimeMillis();
        }
        syncBrowserSize();
        browser.setFocus(true);
    }

    @Override
    public void method_25410(int width, int height) {
        super.method_25410(width, height);
        if (browser != null) {
            syncBrowserSize();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (browser == null) {
            context.method_25294(0, 0, field_22789, field_22790, 0xFF050711);
            context.method_25300(field_22793, "Inicializando motor web...", field_22789 / 2, field_22790 / 2, -1);
            return;
        }

        // The texture is stretched over the whole screen area, whatever the browser's pixel size.
        WebTextureRenderer.draw(context, browser.getTextureView(), 0, 0, field_22789, field_22790, -1);
        injectInitialData();

        // The hint shows only for the first 3.5 s after the browser was created.
        if (System.currentTimeMillis() - openedAtMillis < 3500L) {
            int hintWidth = field_22793.method_1727("ESC cerrar · página aislada") + 12;
            context.method_25294(4, 4, Math.min(field_22789 - 4, 4 + hintWidth), 18, 0xA0060A16);
            context.method_25303(field_22793, "ESC cerrar · página aislada", 10, 7, 0xFFD8E7FF);
        }
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (browser != null) {
            browser.onMouseMoved(scaleX(mouseX), scaleY(mouseY));
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (browser != null) {
            // The click is rescaled, and focus is taken back so later keys reach the page.
            browser.onMouseClicked(scaledClick(click), doubled);
            browser.setFocus(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (browser != null) {
            browser.onMouseReleased(scaledClick(click));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (browser != null) {
            browser.onMouseScrolled(scaleX(mouseX), scaleY(mouseY), verticalAmount);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Keys the superclass handles never reach the browser; the method returns true either way.
        if (super.method_25404(input)) {
            return true;
        }
        if (browser != null) {
            browser.onKeyPressed(input);
        }
        return true;
    }

    @Override
    public boolean method_16803(class_11908 input) {
        if (browser != null) {
            browser.onKeyReleased(input);
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (browser != null) {
            browser.onCharTyped(input);
        }
        return true;
    }

    @Override
    public void method_25432() {
        if (browser != null) {
            // Nulling the field after close means a later init builds a fresh browser.
            browser.close();
            browser = null;
        }
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void syncBrowserSize() {
        // Reads the current window dimensions, floored at 1, and resizes the browser to match.
        class_1041 window = class_310.method_1551().method_22683();
        browserWidth = Math.max(1, window.method_4489());
        browserHeight = Math.max(1, window.method_4506());
        browser.resize(browserWidth, browserHeight);
    }

    private int scaleX(double value) {
        // Maps a screen coordinate to browser pixels. With a 1920-pixel browser on a 960-wide
        // screen, x 100.4 becomes round(200.8) = 201. The max keeps a zero width from dividing by
        // zero.
        return (int) Math.round(value * browserWidth / Math.max(1.0D, field_22789));
    }

    private int scaleY(double value) {
        return (int) Math.round(value * browserHeight / Math.max(1.0D, field_22790));
    }

    private class_11909 scaledClick(class_11909 click) {
        // Only the position is rescaled; the click's third component is passed through unchanged.
        return new class_11909(scaleX(click.comp_4798()), scaleY(click.comp_4799()), click.comp_4800());
    }

    private void injectInitialData() {
        long now = System.currentTimeMillis();
        // Stops after 12 attempts, and otherwise waits until 500 ms after the previous one.
        if (dataInjectionAttempts >= 12 || now < nextDataInjectionMillis) {
            return;
        }

        // Encoding twice turns the object's JSON text into a quoted string literal, so the data
        // enters the script only as a string that JSON.parse turns back into an object.
        String json = GSON.toJson(initialData);
        String quoted = GSON.toJson(json);
        // The page gets a frozen window.RealtimeAssetsPage whose getData returns a
        // structuredClone, plus a realtimeassets:data event carrying its own clone.
        String script = "(()=>{const data=JSON.parse(" + quoted + ");"
                + "window.RealtimeAssetsPage=Object.freeze({data,getData:()=>structuredClone(data)});"
                + "window.dispatchEvent(new CustomEvent('realtimeassets:data',{detail:structuredClone(data)}));"
                + "})()";
        // Runs against the browser's current URL, with 0 as the starting line for script source
        // info.
        browser.getCefBrowser().executeJavaScript(script, browser.getCefBrowser().getURL(), 0);

        dataInjectionAttempts++;
        // Attempts count whether or not the page was ready, so all 12 take at least 5.5 s from the
        // first one.
        nextDataInjectionMillis = now + 500L;
    }
}
