/*
 * Types each chat command through Host.line and checks its effect on the mod's state, on the drawn
 * frame or on the printed output, matched by text fragments. Commands that finish later, such as
 * downloads, sounds and timed overlays, are awaited with until or awaitReport, which keep the
 * client ticking; immediate ones are asserted right after the typed line. Several web commands
 * rely on an earlier /kawebhud and a typed runtimeReady message, after which the runtime reports
 * ready=true and sends its create and state messages.
 */
package com.zalvarex.realtimeassets;

import static com.zalvarex.realtimeassets.Host.awaitReport;
import static com.zalvarex.realtimeassets.Host.count;
import static com.zalvarex.realtimeassets.Host.line;
import static com.zalvarex.realtimeassets.Host.reported;
import static com.zalvarex.realtimeassets.Host.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvarex.realtimeassets.state.AssetState;
import com.zalvarex.realtimeassets.web.WebRuntime;
import com.zalvarex.realtimeassets.web.screen.WebInteractionScreen;
import com.zalvarex.realtimeassets.web.screen.WebPageScreen;

import java.awt.image.BufferedImage;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test a chat command, typed through the client commands the mod registered. */
class CommandJobsTest {
    private class_310 client;

    @BeforeEach
    void joinAWorld() {
        client = Host.start();
        line("join Steve");
        Host.ticks(1);
    }

    @Test
    void kapreviewPlaysTheImpactAndStartsTheCinematicWithIt() {
        line("/kapreview");
        assertTrue(reported("[feedback] KarmancosGen2.5: preview cinematografico iniciado."));
        // The cinematic is polled for by id rather than asserted straight after the command.
        until(() -> AssetState.INSTANCE.cinematics().stream().anyMatch(entry -> entry.spec().id().equals("karmancos_local_preview")), "the cinematic");
        awaitReport("[sound] clip opened");
        // The reported clip length tells the bundled impact sound apart from the other clips.
        assertTrue(reported("500 ms"), "the bundled cinematic_impact sound");
    }

    @Test
    void kapreloadReportsADownloadAndAFailure() throws Exception {
        try (Host.Served served = new Host.Served()) {
            served.bodies.put("/logo.png", Host.png(Host.solid(4, 4, 0xFF00FF00)));
            // The served PNG is 4 x 4 solid green and downloads; /missing.png gets a 404 from the
            // server, which produces the failure message.
            line("/kapreload " + served.url("/logo.png"));
            awaitReport("[feedback] KarmancosGen2.5: asset descargado para esta sesion.");
            line("/kapreload " + served.url("/missing.png"));
            awaitReport("[feedback] KarmancosGen2.5: no se pudo descargar el asset. Revisa latest.log.");
        }
    }

    @Test
    void ratestoverlayShowsTheProbeAndTheWarningImageAtTheTopCentre() {
        line("/ratestoverlay");
        assertTrue(reported("[feedback] KarmancosGen2.5: overlay local creado."));
        until(() -> AssetState.INSTANCE.overlaySpec("local_test").isPresent(), "the test overlay");
        // 350 ms of ticking gives the overlay time to load and show before the frame is read.
        Host.sleepTicking(350L);
        BufferedImage frame = Main.frame();
        int probe = frame.getRGB(320, 12);
        // Channel thresholds instead of exact colours tolerate blending: green above 100 with red
        // under 60 and blue under 80.
        assertTrue((probe >> 16 & 0xFF) < 60 && (probe >> 8 & 0xFF) > 100 && (probe & 0xFF) < 80, "the green probe banner");
        int warning = frame.getRGB(330, 98);
        // Yellow here means red above 200, green above 160 and blue below 100.
        assertTrue((warning >> 16 & 0xFF) > 200 && (warning >> 8 & 0xFF) > 160 && (warning & 0xFF) < 100, "the yellow warning sign");
    }

    @Test
    void ratestsoundPlaysTheDing() {
        line("/ratestsound");
        awaitReport("[sound] clip opened");
        // 180 ms is the clip length reported for the ding, which tells it apart from other sounds.
        assertTrue(reported("180 ms"));
    }

    @Test
    void kawebhudCreatesFourComponentsDeliveredWhenThePageIsReady() {
        line("/kawebhud");
        // The four components exist as soon as the command runs, before the page says it is ready.
        assertTrue(WebRuntime.INSTANCE.statusText().contains("overlays=4"));
        line("web {\"type\":\"runtimeReady\"}");
        for (String id : new String[]{"preview-combat", "preview-alert", "preview-squad"}) {
            // The create messages are matched as they are printed, quoted inside another string,
            // so every quote is preceded by a backslash.
            assertTrue(reported("\\\"type\\\":\\\"create\\\",\\\"id\\\":\\\"" + id + "\\\""), id);
        }
        assertTrue(WebRuntime.INSTANCE.statusText().contains("ready=true"));
    }

    @Test
    void kawebgachatestOpensAndClearsAPreview() {
        line("/kawebgachatest sequence");
        // SEQUENCE and then CLOSED shows that clear both drops the overlay spec and resets the
        // phase.
        assertEquals(WebRuntime.GachaPhase.SEQUENCE, WebRuntime.INSTANCE.gachaPhase());
        line("/kawebgachatest clear");
        assertNull(WebRuntime.INSTANCE.gachaOverlaySpec());
        assertEquals(WebRuntime.GachaPhase.CLOSED, WebRuntime.INSTANCE.gachaPhase());
    }

    @Test
    void kawebtelemetryCountsDown() {
        line("/kawebtelemetry");
        Host.ticks(1);
        // The countdown reads 04:28 after one tick and must reach 04:27 within the 8 s that until
        // allows.
        assertEquals("04:28", time());
        until(() -> time().equals("04:27"), "the next second");
    }

    @Test
    void kawebcardShowsItsItems() {
        line("/kawebcard");
        assertEquals(4, WebRuntime.INSTANCE.overlaySpec("preview-data").state().getAsJsonArray("items").size());
    }

    @Test
    void kawebdueltestActivatesTheDuelHudWithItsSound() {
        line("/kawebdueltest 1v1");
        // The roster starts inactive and the intro is activated later, which is why the intro is
        // polled.
        assertFalse(WebRuntime.INSTANCE.overlaySpec("duel-test-roster").state().get("active").getAsBoolean());
        until(() -> WebRuntime.INSTANCE.overlaySpec("duel-test-intro").state().get("active").getAsBoolean(), "activation");
        awaitReport("[sound] clip opened");
        line("/kawebdueltest clear");
        assertNull(WebRuntime.INSTANCE.overlaySpec("duel-test-intro"));
    }

    @Test
    void kawebduelsoundCountdownPlaysFiveTimesASecondApart() {
        long started = System.currentTimeMillis();
        line("/kawebduelsound countdown");
        until(() -> count("[sound] clip opened") >= 5, "five countdown clips");
        // Five clips a second apart span about 4 s from first to last; 3,900 ms leaves 100 ms of
        // timer slack.
        assertTrue(System.currentTimeMillis() - started >= 3_900L);
    }

    @Test
    void stateCommandsPatchTheirComponentsAndReportErrors() {
        line("/kawebdata {\"sync\":1}");
        // /kawebdata needs the telemetry component, so before /kawebtelemetry it only reports an
        // error.
        assertTrue(reported("[error] KarmancosGen2.5: ejecuta /kawebtelemetry primero."));
        line("/kawebhud");
        line("web {\"type\":\"runtimeReady\"}");
        line("/kawebstate");
        assertTrue(reported("[feedback] KarmancosGen2.5: datos web hidratados sin recargar."));
        assertTrue(reported("\\\"type\\\":\\\"state\\\",\\\"id\\\":\\\"preview-combat\\\""));
        assertTrue(reported("\\\"type\\\":\\\"state\\\",\\\"id\\\":\\\"preview-mission\\\""));
        // A null in the patch removes the key from the stored state, yet the page still receives
        // "weapon":null so it removes the key too.
        line("/kawebpatch preview-combat {\"health\":12,\"weapon\":null}");
        assertEquals(12, WebRuntime.INSTANCE.overlaySpec("preview-combat").state().get("health").getAsInt());
        assertFalse(WebRuntime.INSTANCE.overlaySpec("preview-combat").state().has("weapon"));
        assertTrue(reported("\\\"weapon\\\":null"), "the page is told to remove the key too");
        // An unknown id and unparseable JSON each give their own error message rather than an
        // exception.
        line("/kawebpatch nowhere {\"a\":1}");
        assertTrue(reported("[error] KarmancosGen2.5: componente web no encontrado."));
        line("/kawebpatch preview-combat {broken");
        assertTrue(reported("[error] KarmancosGen2.5: JSON inválido."));
        line("/kawebtelemetry");
        line("/kawebdata {\"sync\":5}");
        assertEquals(5, WebRuntime.INSTANCE.overlaySpec("preview-telemetry").state().get("sync").getAsInt());
    }

    @Test
    void surfaceCommandsReloadFocusReportAndClear() {
        line("/kawebhud");
        line("web {\"type\":\"runtimeReady\"}");
        long browsers = count("created transparent browser");
        line("/kawebreload");
        // Reload creates exactly one new browser, and the surface stays not ready until another
        // runtimeReady arrives.
        assertEquals(browsers + 1, count("created transparent browser"));
        assertTrue(reported("superficie web reiniciada"));
        assertTrue(WebRuntime.INSTANCE.statusText().contains("ready=false"));
        line("web {\"type\":\"runtimeReady\"}");
        line("/kawebfocus");
        // client.field_1755 holds the WebInteractionScreen opened by /kawebfocus and is null again
        // after /kawebclear.
        assertInstanceOf(WebInteractionScreen.class, client.field_1755);
        line("/kawebclear");
        assertNull(client.field_1755);
        line("/kawebstatus");
        // After clearing, no overlays remain and there is no surface, while the engine stays
        // ready.
        assertTrue(reported("[feedback] KarmancosGen2.5: engine=ready, overlays=0, surface=none"));
    }

    @Test
    void kawebpageOpensThePreviewAndHandsItsData() {
        line("/kawebpage dashboard");
        until(() -> client.field_1755 instanceof WebPageScreen, "the page screen");
        // The data message is awaited only once the page screen has opened.
        awaitReport("realtimeassets:data");
    }

    @Test
    void kaweburlOpensPublicHttpsPagesOnly() {
        line("/kaweburl https://example.org/");
        until(() -> client.field_1755 instanceof WebPageScreen, "the page screen");
        assertTrue(reported("created browser at https://example.org/"));
        // esc closes the page so the next command starts with no screen open.
        line("esc");
        line("/kaweburl http://example.org/");
        // The same host over plain HTTP is refused with an error.
        assertTrue(reported("[error] KarmancosGen2.5: solo se permiten URLs HTTPS públicas."));
    }

    private static String time() {
        // Reads the countdown text that the telemetry component keeps in its state under "time".
        return WebRuntime.INSTANCE.overlaySpec("preview-telemetry").state().get("time").getAsString();
    }
}
