/*
 * Checks that WebBridge answers page queries only for a registered browser's main frame and
 * forwards only valid messages. It also checks where GachaBannerControls places the banner hit
 * areas in page pixels.
 */
package com.zalvarex.realtimeassets.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalvarex.realtimeassets.Host;

import java.util.ArrayList;
import java.util.List;

import net.dimaskama.mcef.api.MCEFApi;
import net.dimaskama.mcef.api.MCEFBrowser;

import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.junit.jupiter.api.Test;

class WebBridgeTest {
    /**
     * Records each answer in order: ok plus the response on success, or the error code and message
     * on failure.
     */
    private final List<String> answers = new ArrayList<>();
    private final CefQueryCallback callback = new CefQueryCallback() {
        @Override
        public void success(String response) {
            answers.add("ok " + response);
        }

        @Override
        public void failure(int errorCode, String errorMessage) {
            answers.add(errorCode + " " + errorMessage);
        }
    };

    @Test
    void onlyTheRegisteredBrowsersMainFrameMaySendValidMessages() {
        Host.start();
        MCEFApi api = MCEFApi.initialize().getFuture().join();
        MCEFBrowser trusted = api.createBrowser("about:blank", true);
        MCEFBrowser other = api.createBrowser("about:blank", true);
        List<JsonObject> messages = new ArrayList<>();
        WebBridge bridge = new WebBridge();
        bridge.register(trusted, messages::add);

        // onQuery returns true for a query it handled.
        assertTrue(bridge.onQuery(trusted.getCefBrowser(), new CefFrame(true), 1, "{\"type\":\"ping\"}", false, callback));
        // Queries 2 to 7 fail in turn: an unregistered browser, and a frame built with false. Then
        // come 24 KiB plus one character, unparsable JSON, an object without a type, and the
        // trusted browser after it is unregistered.
        bridge.onQuery(other.getCefBrowser(), new CefFrame(true), 2, "{\"type\":\"ping\"}", false, callback);
        bridge.onQuery(trusted.getCefBrowser(), new CefFrame(false), 3, "{\"type\":\"ping\"}", false, callback);
        bridge.onQuery(trusted.getCefBrowser(), new CefFrame(true), 4, "x".repeat(24 * 1024 + 1), false, callback);
        bridge.onQuery(trusted.getCefBrowser(), new CefFrame(true), 5, "{broken", false, callback);
        bridge.onQuery(trusted.getCefBrowser(), new CefFrame(true), 6, "{\"kind\":1}", false, callback);
        bridge.unregister(trusted);
        bridge.onQuery(trusted.getCefBrowser(), new CefFrame(true), 7, "{\"type\":\"ping\"}", false, callback);

        assertEquals(List.of("ok {\"ok\":true}", "403 Browser is not authorized for the Minecraft bridge",
                "403 Browser is not authorized for the Minecraft bridge", "413 Bridge message is too large", "400 Invalid JSON",
                "400 Invalid bridge message", "403 Browser is not authorized for the Minecraft bridge"), answers);
        // Only the first ping reached the registered listener.
        assertEquals(1, messages.size());
        assertEquals("ping", messages.getFirst().get("type").getAsString());
    }

    @Test
    void bannerControlsSitWhereThePageDrawsThem() {
        // In a 1280 by 720 page, close and vanilla sit at the top right and the pull buttons at
        // the bottom right. The centre, and 1214 between close and vanilla, hit nothing.
        assertEquals(GachaBannerControls.CLOSE, GachaBannerControls.actionAt(1238, 37, 1280, 720));
        assertEquals(GachaBannerControls.OPEN_VANILLA, GachaBannerControls.actionAt(1140, 37, 1280, 720));
        assertEquals(GachaBannerControls.PULL_MULTI, GachaBannerControls.actionAt(1140, 671, 1280, 720));
        assertEquals(GachaBannerControls.PULL_SINGLE, GachaBannerControls.actionAt(900, 671, 1280, 720));
        assertEquals("", GachaBannerControls.actionAt(640, 360, 1280, 720));
        assertEquals("", GachaBannerControls.actionAt(1214, 37, 1280, 720), "the gap between close and vanilla");
        // In an 800 by 560 page the buttons keep a minimum width, so multi pull still covers x 611
        // and single pull x 601, with no control at 606 between them.
        assertEquals(GachaBannerControls.PULL_MULTI, GachaBannerControls.actionAt(611, 500, 800, 560), "170 wide at the least");
        assertEquals(GachaBannerControls.PULL_SINGLE, GachaBannerControls.actionAt(601, 500, 800, 560));
        assertEquals("", GachaBannerControls.actionAt(606, 500, 800, 560));
    }
}
