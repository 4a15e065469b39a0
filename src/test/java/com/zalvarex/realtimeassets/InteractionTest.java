/*
 * Drives a started test client through text commands sent with line. It then checks the open
 * screen, the GLFW cursor mode, drawn pixels, the lines the host reported and the gacha state held
 * by WebRuntime.INSTANCE. The gacha tests push overlay states through gacha and page messages
 * through pageEvent, then read back the phase, view and fields of the state. Pulls and closes show
 * up only as reported server commands or page events, so the checks use reported and count.
 */
package com.zalvarex.realtimeassets;

import static com.zalvarex.realtimeassets.Host.count;
import static com.zalvarex.realtimeassets.Host.line;
import static com.zalvarex.realtimeassets.Host.reported;
import static com.zalvarex.realtimeassets.Host.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvarex.realtimeassets.render.GachaItemRenderer;
import com.zalvarex.realtimeassets.web.WebRuntime;
import com.zalvarex.realtimeassets.web.WebRuntime.GachaPhase;
import com.zalvarex.realtimeassets.web.screen.WebInteractionScreen;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Left Alt interaction, native hit areas and the gacha session. */
class InteractionTest {
    /**
     * Two rewards give a sequence view reveal indices 0 and 1 before it moves to results; the text
     * is spliced into the state object, and gacha puts the comma before it.
     */
    private static final String RESULTS = "\"results\":[{\"name\":\"A\",\"material\":\"DIAMOND\"},{\"name\":\"B\",\"material\":\"BOOK\"}]";
    private class_310 client;

    @BeforeEach
    void joinAWorld() {
        client = Host.start();
        line("join Steve");
        Host.ticks(1);
    }

    /**
     * Run and revision let the client tell stale or repeated states apart; more must be empty or
     * begin with a comma, because it is appended inside the state object after the results.
     */
    private static void gacha(String run, int revision, String view, String more) {
        line("packet realtime_assets:control {\"action\":\"webOverlay\",\"id\":\"gacha-main\",\"template\":\"gacha-experience\","
                + "\"interactive\":true,\"width\":1280,\"height\":720,\"anchor\":\"CENTER\",\"state\":{\"runId\":\"" + run
                + "\",\"phaseRevision\":" + revision + ",\"view\":\"" + view + "\",\"allowCommands\":true,"
                + "\"commandActions\":{\"pull_single\":\"/gacha pull 1\"}," + RESULTS + more + "}}");
    }

    /**
     * Imitates the page sending an event for a control, with an empty payload.
     */
    private static void pageEvent(String id, String name) {
        line("web {\"type\":\"event\",\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"payload\":{}}");
    }

    /**
     * Throws NullPointerException once gachaOverlaySpec returns null after a close, so call it
     * only while a gacha is shown.
     */
    private static String view() {
        return WebRuntime.INSTANCE.gachaOverlaySpec().state().get("view").getAsString();
    }

    @Test
    void holdingLeftAltOpensTheInteractionScreenAndReleasingLeavesIt() {
        line("/kawebhud");
        line("web {\"type\":\"runtimeReady\"}");
        // 342 is GLFW's code for left Alt; one tick lets the client react to it being held.
        line("key 342 down");
        Host.ticks(1);
        assertInstanceOf(WebInteractionScreen.class, client.field_1755);
        // A click at 30,30 arrives at 60,60, twice its coordinates.
        line("click 30 30");
        assertTrue(reported("input mouse down 60,60 button 0"), "the click goes to the browser in its pixels");
        line("key 342 up");
        Host.ticks(1);
        assertNull(client.field_1755);
        assertEquals(GLFW.GLFW_CURSOR_DISABLED, GLFW.glfwGetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR), "the cursor is locked again");
    }

    @Test
    void clickOnADuelsQueueButtonRunsItsBoundCommand() {
        line("/kawebdueltest queue");
        line("web {\"type\":\"runtimeReady\"}");
        // The queue overlay counts only once its state reports active, so the test waits for that
        // before holding Alt.
        until(() -> WebRuntime.INSTANCE.overlaySpec("duel-test-queue").state().get("active").getAsBoolean(), "activation");
        line("key 342 down");
        Host.ticks(1);
        line("click 414 61");
        assertTrue(reported("[server] <- command /duel leave"));
        assertNull(client.field_1755);
    }

    @Test
    void gachaSessionRunsFromBannerThroughPullCinematicAndSequenceToResultsAndEscape() {
        gacha("r1", 1, "banner", "");
        line("web {\"type\":\"runtimeReady\"}");
        Host.ticks(1);
        // An interactive gacha overlay with a ready page opens the interaction screen without Alt
        // being held.
        assertInstanceOf(WebInteractionScreen.class, client.field_1755);
        pageEvent("gacha-main", "pull_single");
        assertTrue(reported("[server] <- command /gacha pull 1"));
        assertEquals(GachaPhase.PULL_PENDING, WebRuntime.INSTANCE.gachaPhase());
        // Revision 2 of the same run moves to the cinematic, which hides the cursor; the sequence
        // view gives back a normal one.
        gacha("r1", 2, "cinematic", "");
        assertEquals(GLFW.GLFW_CURSOR_HIDDEN, GLFW.glfwGetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR));
        gacha("r1", 3, "sequence", ",\"revealIndex\":0");
        assertEquals(GLFW.GLFW_CURSOR_NORMAL, GLFW.glfwGetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR));
        assertNotEquals(Host.pixel(20, 20), Host.pixel(320, 155), "the reward item is drawn natively");
        // Each click at 320,180 advances the reveal: index 0 goes to 1, and with only two rewards
        // the next click shows results and tells the page sequence_complete.
        line("click 320 180");
        assertEquals(1, WebRuntime.INSTANCE.gachaOverlaySpec().state().get("revealIndex").getAsInt());
        line("click 320 180");
        assertEquals("results", view());
        assertTrue(reported("\"name\":\"sequence_complete\""));
        // Escape ends the whole session: the page is told close, the spec is dropped, the phase
        // becomes CLOSED and the screen closes.
        line("esc");
        assertTrue(reported("\"name\":\"close\""));
        assertNull(WebRuntime.INSTANCE.gachaOverlaySpec());
        assertEquals(GachaPhase.CLOSED, WebRuntime.INSTANCE.gachaPhase());
        assertNull(client.field_1755);
    }

    @Test
    void aRewardWithNoItemModelKeepsItsCustomModelData() throws ReflectiveOperationException {
        // stack is private and static, so it is reached by reflection and invoked with a null
        // target.
        Method stack = GachaItemRenderer.class.getDeclaredMethod("stack", JsonObject.class, String.class);
        stack.setAccessible(true);
        JsonObject reward = JsonParser.parseString("{\"material\":\"DIAMOND\",\"customModelData\":\"7\"}").getAsJsonObject();
        class_1799 drawn = (class_1799) stack.invoke(null, reward, "banner");
        assertEquals(List.of(7F), drawn.<class_9280>method_58694(class_9334.field_49637).floats());
    }

    @Test
    void nativeBannerControlsServeWhenTheWebBridgeIsUnavailable() {
        // No runtimeReady is sent, so the web bridge counts as unavailable and the native screen
        // takes the input.
        line("/kawebgachatest banner");
        until(() -> WebRuntime.INSTANCE.gachaInputUnavailable() && client.field_1755 != null, "the native fallback");
        // The centre holds no native control; the top-right click hits close, which reports close
        // for gacha-preview and shuts both overlay and screen.
        line("click 320 180");
        assertEquals(GachaPhase.BANNER, WebRuntime.INSTANCE.gachaPhase(), "no control there");
        line("click 619 18");
        assertTrue(reported("\"id\":\"gacha-preview\",\"name\":\"close\""));
        assertNull(WebRuntime.INSTANCE.gachaOverlaySpec());
        assertNull(client.field_1755);
    }

    @Test
    void gachaIgnoresStaleRunsDuplicatesRegressionsAndOldRevisions() {
        gacha("r1", 1, "banner", ",\"title\":\"first\"");
        // Another run is ignored while r1 is shown, even with a later view.
        gacha("r2", 1, "sequence", "");
        assertEquals("banner", view(), "another run");
        gacha("r1", 1, "banner", ",\"title\":\"again\"");
        assertEquals("first", WebRuntime.INSTANCE.gachaOverlaySpec().state().get("title").getAsString(), "a duplicate");
        // Unlike r2's jump to sequence, a new run going from the banner to the cinematic is taken
        // over.
        gacha("r5", 1, "cinematic", "");
        assertEquals("r5", WebRuntime.INSTANCE.gachaOverlaySpec().state().get("runId").getAsString(), "a new run's pull from the banner");
        // Once in the cinematic, neither a step back to banner nor revision 0, below the current
        // 1, changes the phase.
        gacha("r5", 1, "banner", "");
        assertEquals(GachaPhase.CINEMATIC, WebRuntime.INSTANCE.gachaPhase(), "a regression");
        gacha("r5", 0, "sequence", "");
        assertEquals(GachaPhase.CINEMATIC, WebRuntime.INSTANCE.gachaPhase(), "an old revision");
    }

    @Test
    void pullsAreGatedAndRefusedWhenTheStateDisablesThem() {
        gacha("r1", 1, "banner", ",\"canSingle\":false");
        line("web {\"type\":\"runtimeReady\"}");
        Host.ticks(1);
        // An empty string means no enabled control, so with canSingle false the single pull area
        // answers empty while the multi pull area still answers.
        assertEquals("", WebRuntime.INSTANCE.gachaBannerActionAt(453, 335), "single pull disabled");
        assertEquals("pull_multi", WebRuntime.INSTANCE.gachaBannerActionAt(570, 335));
        pageEvent("gacha-main", "pull_single");
        // Sending the revision 1 banner again after a pull moves the phase from pending back to
        // BANNER.
        gacha("r1", 1, "banner", "");
        assertEquals(GachaPhase.BANNER, WebRuntime.INSTANCE.gachaPhase(), "a refused pull returns to the banner");
        pageEvent("gacha-main", "pull_single");
        // Of the two pull events so far only one reached the server; after 1250 ms, past the 1.2 s
        // gap, the next one goes through.
        assertEquals(1, count("[server] <- command /gacha pull 1"), "a second pull within 1.2 s");
        Host.sleepTicking(1_250L);
        pageEvent("gacha-main", "pull_single");
        assertEquals(2, count("[server] <- command /gacha pull 1"));
    }
}
