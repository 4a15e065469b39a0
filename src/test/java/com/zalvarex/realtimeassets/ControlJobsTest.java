/*
 * Drives the mod as a server plugin would, typing realtime_assets:control packets whose body is
 * one JSON object naming an action, then checks the result in AssetState, WebRuntime, the printed
 * output or the pixels of a fresh frame. Image and sound URLs point at a per-test local server
 * that serves solid-colour PNGs, counts requests and can hold its responses through a gate, to
 * test assets that arrive late. Positions are read in the 640 x 360 GUI.
 */
package com.zalvarex.realtimeassets;

import static com.zalvarex.realtimeassets.Host.awaitReport;
import static com.zalvarex.realtimeassets.Host.line;
import static com.zalvarex.realtimeassets.Host.pixel;
import static com.zalvarex.realtimeassets.Host.reported;
import static com.zalvarex.realtimeassets.Host.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvarex.realtimeassets.net.ControlChannel;
import com.zalvarex.realtimeassets.state.AssetState;
import com.zalvarex.realtimeassets.web.WebRuntime;
import com.zalvarex.realtimeassets.web.screen.WebInteractionScreen;
import com.zalvarex.realtimeassets.web.screen.WebPageScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.class_310;
import net.minecraft.class_9129;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's control payloads, sent on realtime_assets:control as a server plugin sends them (raw UTF-8). */
class ControlJobsTest {
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    /**
     * The colour read wherever no overlay covers the frame.
     */
    private static final int BACKGROUND = 0x404850;
    private class_310 client;
    private Host.Served served;

    @BeforeEach
    void joinAWorld() throws Exception {
        client = Host.start();
        served = new Host.Served();
        // Opaque solid images of 40 x 20, so a pixel read inside one returns exactly RED or BLUE.
        served.bodies.put("/red.png", Host.png(Host.solid(40, 20, 0xFF000000 | RED)));
        served.bodies.put("/blue.png", Host.png(Host.solid(40, 20, 0xFF000000 | BLUE)));
        line("join Steve");
        Host.ticks(1);
    }

    @AfterEach
    void stopServer() {
        // Stops the server each test started, so no port is left open between tests.
        served.close();
    }

    private static void send(String json) {
        // The JSON follows the channel name as raw text, the form the plugin sends.
        line("packet realtime_assets:control " + json);
    }

    private void overlay(String id, String path, String more) {
        send("{\"action\":\"overlay\",\"id\":\"" + id + "\",\"url\":\"" + served.url(path) + "\"" + more + "}");
        // An overlay appears only after its asset loads, so each call waits for the spec before
        // any pixel is read.
        until(() -> AssetState.INSTANCE.overlaySpec(id).isPresent(), "overlay " + id);
    }

    @Test
    void helloIsSentOnJoiningAndAnnouncedInChat() {
        assertTrue(reported("[server] <- realtime_assets:control ControlPayload[json={\"action\":\"hello\""));
        assertTrue(reported("[chat] KarmancosGen2.5 conectado al plugin channel."));
    }

    @Test
    void overlaysArePlacedByAnchorFittedOrderedByZPatchedAndRemoved() {
        overlay("a", "/red.png", ",\"anchor\":\"bottom_right\",\"x\":10,\"y\":10,\"z\":1");
        // bottom_right with x 10 and y 10 puts the 40 x 20 image at x 590 to 630 and y 330 to 350,
        // so (600, 335) is inside and (600, 325) just above it.
        assertEquals(RED, pixel(600, 335));
        assertEquals(BACKGROUND, pixel(600, 325));
        // The anchor is matched regardless of case, and b's higher z draws it over a.
        overlay("b", "/blue.png", ",\"anchor\":\"BOTTOM_RIGHT\",\"x\":10,\"y\":10,\"z\":2");
        assertEquals(BLUE, pixel(600, 335));
        // Raising a to z 3 puts it back on top without reloading it.
        send("{\"action\":\"patchOverlay\",\"id\":\"a\",\"z\":3}");
        assertEquals(RED, pixel(600, 335));
        overlay("c", "/red.png", ",\"width\":80");
        // Width 80 alone keeps the 2:1 ratio, giving 80 x 40 at the top left, so y 38 is inside
        // and y 42 outside.
        assertEquals(RED, pixel(78, 38), "fitted to 80 x 40");
        assertEquals(BACKGROUND, pixel(78, 42));
        send("{\"action\":\"removeOverlay\",\"id\":\"a\"}");
        // skipOverlays removes by a list of ids, leaving c in place.
        send("{\"action\":\"skipOverlays\",\"ids\":[\"b\"]}");
        assertEquals(BACKGROUND, pixel(600, 335));
        assertTrue(AssetState.INSTANCE.overlaySpec("c").isPresent());
        served.bodies.put("/wide.png", Host.png(Host.solid(1000, 50, 0xFF000000 | RED)));
        overlay("wide", "/wide.png", ",\"y\":300");
        // 1000 x 50 is scaled by 0.64 to fit 640 wide, giving 640 x 32 from y 300 to 332; (5, 333)
        // is just below it.
        assertEquals(RED, pixel(639, 330), "scaled down to the screen: 640 x 32");
        assertEquals(BACKGROUND, pixel(5, 333));
        served.bodies.put("/late.png", Host.png(Host.solid(40, 20, 0xFF000000 | RED)));
        // A pending gate holds every response from the server until it is completed.
        served.gate = new CompletableFuture<>();
        send("{\"action\":\"overlay\",\"id\":\"late\",\"url\":\"" + served.url("/late.png") + "\"}");
        // The remove arrives while the asset for late is still held at the server.
        send("{\"action\":\"removeOverlay\",\"id\":\"late\"}");
        send("{\"action\":\"overlay\",\"id\":\"swap\",\"url\":\"" + served.url("/late.png") + "\"}");
        // default:warning needs no network, so swap's newer spec is in place before the held
        // download finishes.
        send("{\"action\":\"overlay\",\"id\":\"swap\",\"url\":\"default:warning\"}");
        until(() -> AssetState.INSTANCE.overlaySpec("swap").isPresent(), "the newer overlay");
        served.gate.complete(null);
        // The probe uses the same URL, so its arrival shows the held download has finished; the
        // 100 ms after it let any callback of the older requests run.
        overlay("probe", "/late.png", "");
        Host.sleepTicking(100L);
        assertTrue(AssetState.INSTANCE.overlaySpec("late").isEmpty(), "removed while its asset was loading");
        assertEquals("default:warning", AssetState.INSTANCE.overlaySpec("swap").orElseThrow().url(), "replaced while loading");
        send("{\"action\":\"clearOverlays\"}");
        assertTrue(AssetState.INSTANCE.overlays().isEmpty());
    }

    @Test
    void overlayFadesInAndExpiresAfterItsTtl() {
        overlay("fade", "/red.png", ",\"fadeInMs\":500,\"ttlMs\":1200,\"fadeOutMs\":200");
        // A red channel below 160 shows partial alpha; a fully drawn pixel would read 255.
        assertTrue((pixel(20, 10) >> 16) < 160, "still fading in");
        Host.sleepTicking(600L);
        // After 600 ms the 500 ms fade-in is over.
        assertEquals(RED, pixel(20, 10));
        // Expiry follows the 1,200 ms TTL and the 200 ms fade-out, well within the 8 s wait.
        until(() -> AssetState.INSTANCE.overlaySpec("fade").isEmpty() || AssetState.INSTANCE.overlays().isEmpty(), "expiry");
        assertEquals(BACKGROUND, pixel(20, 10));
    }

    @Test
    void playerBadgeIsDrawnAtTheTopRightUntilCleared() {
        served.bodies.put("/crown.png", Host.png(Host.solid(12, 12, 0xFF00FF00)));
        send("{\"action\":\"characterTexture\",\"name\":\"crown\",\"url\":\"" + served.url("/crown.png") + "\"}");
        // The texture is registered under a name first, and the badge action refers to it only by
        // that name.
        until(() -> AssetState.INSTANCE.texture("crown").isPresent(), "the texture");
        send("{\"action\":\"playerBadge\",\"player\":\"Steve\",\"texture\":\"crown\"}");
        assertEquals(0x00FF00, pixel(626, 14));
        // The player name is matched regardless of case: STEVE clears Steve's badge.
        send("{\"action\":\"clearPlayerBadge\",\"player\":\"STEVE\"}");
        assertEquals(BACKGROUND, pixel(626, 14));
    }

    @Test
    void soundPlaysPublicUrlsAndTheErrorToneForARefusedUrl() throws Exception {
        AudioFormat format = new AudioFormat(8000F, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // 800 frames of 16-bit mono at 8000 Hz are 1,600 bytes, that is 100 ms of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800), AudioFileFormat.Type.WAVE, wav);
        served.bodies.put("/beep.wav", wav.toByteArray());
        send("{\"action\":\"sound\",\"url\":\"http://assets.karmancos.example:" + served.port() + "/beep.wav\",\"volume\":0.5}");
        awaitReport("8000.0 Hz");
        send("{\"action\":\"sound\",\"url\":\"" + served.url("/beep.wav") + "\"}");
        awaitReport("260 ms");
        // One request in total: only the first URL reached the server.
        assertEquals(1, served.requests.get("/beep.wav").get(), "the refused URL is never fetched");
    }

    @Test
    void cinematicDrawsItsMattesUntilStoppedOrCleared() {
        send("{\"action\":\"cinematic\",\"id\":\"c1\",\"durationMs\":1000,\"showSkin\":false,\"soundUrl\":\"default:ding\"}");
        until(() -> !AssetState.INSTANCE.cinematics().isEmpty(), "the cinematic");
        Host.sleepTicking(600L);
        // 600 ms into a 1,000 ms cinematic the top row is near black from the matte.
        assertTrue(pixel(320, 2) < 0x101010, "the top matte");
        send("{\"action\":\"stopCinematic\",\"id\":\"c1\"}");
        // stopCinematic by id takes effect at once, with nothing to wait for.
        assertTrue(AssetState.INSTANCE.cinematics().isEmpty());
        send("{\"action\":\"cinematic\",\"id\":\"c2\",\"soundUrl\":\"default:ding\"}");
        until(() -> !AssetState.INSTANCE.cinematics().isEmpty(), "the second cinematic");
        send("{\"action\":\"clearCinematics\"}");
        assertTrue(AssetState.INSTANCE.cinematics().isEmpty());
    }

    @Test
    void preloadAssetDownloadsOnceForTheSessionUnlessRefreshed() {
        String url = served.url("/preload.png");
        served.bodies.put("/preload.png", Host.png(Host.solid(2, 2, 0xFFFFFFFF)));
        send("{\"action\":\"preloadAsset\",\"url\":\"" + url + "\"}");
        // The first preload is counted at the server as soon as its request arrives.
        until(() -> served.requests.containsKey("/preload.png"), "the download");
        send("{\"action\":\"preloadAsset\",\"url\":\"" + url + "\",\"refresh\":false}");
        // 200 ms gives a second request time to show up if refresh false had caused one.
        Host.sleepTicking(200L);
        assertEquals(1, served.requests.get("/preload.png").get());
        // refresh true drops the cached future in RemoteAssetCache.preload, so the URL is
        // downloaded again.
        send("{\"action\":\"preloadAsset\",\"url\":\"" + url + "\",\"refresh\":true}");
        until(() -> served.requests.get("/preload.png").get() == 2, "the second download");
    }

    @Test
    void webOverlaysAreShownFocusedPatchedAndRemoved() {
        // interactive and focus together open a WebInteractionScreen once the page reports ready.
        send("{\"action\":\"webOverlay\",\"id\":\"w1\",\"template\":\"mission-card\",\"interactive\":true,\"focus\":true,"
                + "\"layout\":{\"x\":5,\"width\":200},\"state\":{\"title\":\"A\"}}");
        line("web {\"type\":\"runtimeReady\"}");
        until(() -> client.field_1755 instanceof WebInteractionScreen, "focus");
        send("{\"action\":\"patchWebOverlay\",\"id\":\"w1\",\"layout\":{\"x\":50}}");
        assertEquals(50, WebRuntime.INSTANCE.overlaySpec("w1").x());
        // A layout patch merges: x changes while width keeps its earlier 200.
        assertEquals(200, WebRuntime.INSTANCE.overlaySpec("w1").width());
        send("{\"action\":\"webOverlayState\",\"id\":\"w1\",\"revision\":5,\"patch\":{\"title\":\"B\"}}");
        // Revision 4 is older than the 5 already applied, so its data is ignored.
        send("{\"action\":\"webOverlayData\",\"id\":\"w1\",\"revision\":4,\"data\":{\"title\":\"old\"}}");
        assertEquals("B", WebRuntime.INSTANCE.overlaySpec("w1").state().get("title").getAsString());
        // variables is accepted in place of data, and revision 6 is newer, so C replaces B.
        send("{\"action\":\"webOverlayData\",\"id\":\"w1\",\"revision\":6,\"variables\":{\"title\":\"C\"}}");
        assertEquals("C", WebRuntime.INSTANCE.overlaySpec("w1").state().get("title").getAsString());
        assertTrue(reported("\\\"type\\\":\\\"state\\\",\\\"id\\\":\\\"w1\\\",\\\"revision\\\":6"));
        send("{\"action\":\"removeWebOverlay\",\"id\":\"w1\"}");
        assertNull(WebRuntime.INSTANCE.overlaySpec("w1"));
        // Removing the focused overlay also closes its screen.
        assertNull(client.field_1755);
        send("{\"action\":\"webOverlay\",\"id\":\"w2\"}");
        send("{\"action\":\"clearWebOverlays\"}");
        // w2 carries only an id, yet clearing removes it as well, leaving overlays=0.
        assertTrue(WebRuntime.INSTANCE.statusText().contains("overlays=0"));
    }

    @Test
    void webPageOpensWithItsDataAndCloses() {
        send("{\"action\":\"openWebPage\",\"url\":\"http://example.org/\"}");
        Host.sleepTicking(100L);
        // Plain HTTP is refused; 100 ms of ticking shows that no screen opens later either.
        assertNull(client.field_1755, "only public HTTPS pages");
        send("{\"action\":\"openWebPage\",\"url\":\"https://example.org/shop\",\"data\":{\"coins\":42}}");
        until(() -> client.field_1755 instanceof WebPageScreen, "the page");
        // Draws one frame while the page is open; only the rendering matters here, not the pixel.
        Host.pixel(0, 0);
        assertTrue(reported("{\\\"coins\\\":42}"));
        send("{\"action\":\"closeWebPage\"}");
        assertNull(client.field_1755);
    }

    @Test
    void pageEventsGoToTheServerAndBoundCommandsRunThere() {
        send("{\"action\":\"webOverlay\",\"id\":\"srv\",\"interactive\":true,\"state\":{\"allowCommands\":true,"
                + "\"commandActions\":{\"claim\":\"/reward claim\",\"bad\":\"/a\\nb\"}}}");
        line("web {\"type\":\"runtimeReady\"}");
        // With allowCommands set, an event named in commandActions sends its bound command to the
        // server.
        line("web {\"type\":\"event\",\"id\":\"srv\",\"name\":\"claim\",\"payload\":{}}");
        assertTrue(reported("[server] <- command /reward claim"));
        // An event with no bound command is forwarded to the server as a webOverlayEvent message.
        line("web {\"type\":\"event\",\"id\":\"srv\",\"name\":\"open\",\"payload\":{\"n\":1}}");
        assertTrue(reported("\"action\":\"webOverlayEvent\",\"id\":\"srv\",\"name\":\"open\""));
        // The \n in the JSON becomes a real line break, so the bound command is not sent, though
        // the event name still appears in the output.
        line("web {\"type\":\"event\",\"id\":\"srv\",\"name\":\"bad\",\"payload\":{}}");
        assertFalse(reported("[server] <- command /a"), "a command with a line break is not sent");
        assertTrue(reported("\"name\":\"bad\""));
    }

    @Test
    void controlPayloadIsReadRawOrLengthPrefixed() {
        // é takes two bytes in UTF-8, so its byte count and character count differ.
        String json = "{\"action\":\"removeOverlay\",\"id\":\"é\"}";
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        assertEquals(json, ControlChannel.ControlPayload.CODEC.decode(new class_9129(raw)).json());
        class_9129 prefixed = new class_9129();
        // method_10814 writes the string in its length-prefixed form, which the codec also reads.
        prefixed.method_10814(json);
        assertEquals(json, ControlChannel.ControlPayload.CODEC.decode(new class_9129(prefixed.toByteArray())).json());
        byte[] spaced = " {}".getBytes(StandardCharsets.UTF_8);
        // Read as a length, the space byte is 32, more than the two bytes after it, so the codec
        // falls back to the raw text.
        assertEquals(" {}", ControlChannel.ControlPayload.CODEC.decode(new class_9129(spaced)).json(), "a prefix that does not fit");
        // An empty buffer decodes to an empty string rather than failing.
        assertEquals("", ControlChannel.ControlPayload.CODEC.decode(new class_9129(new byte[0])).json());
    }
}
