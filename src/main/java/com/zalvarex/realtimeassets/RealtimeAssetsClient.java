/*
 * Sets up the client side of the mod. At startup it registers two network channels, preloads
 * sounds, starts the web runtime asynchronously, adds two HUD layers, installs a per-tick handler
 * and registers a family of client commands. The tick handler keeps per-session state in four
 * fields. It treats client.field_1687 and client.field_1724 both being non-null as being in a
 * world, prewarms cinematics once per join, retries the hello handshake until it succeeds,
 * forwards left-Alt changes to the web runtime, and resets everything when the world goes away.
 * The commands delegate to WebRuntime, AssetState, SoundPlayer and RemoteAssetCache and report
 * back in chat.
 */
package com.zalvarex.realtimeassets;

import com.zalvarex.realtimeassets.cache.RemoteAssetCache;
import com.zalvarex.realtimeassets.model.Anchor;
import com.zalvarex.realtimeassets.model.CinematicSpec;
import com.zalvarex.realtimeassets.model.OverlaySpec;
import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.net.AbyssHudChannel;
import com.zalvarex.realtimeassets.net.ControlChannel;
import com.zalvarex.realtimeassets.render.AbyssHudRenderer;
import com.zalvarex.realtimeassets.render.CinematicRenderer;
import com.zalvarex.realtimeassets.render.OverlayRenderer;
import com.zalvarex.realtimeassets.sound.SoundPlayer;
import com.zalvarex.realtimeassets.state.AssetState;
import com.zalvarex.realtimeassets.web.WebRuntime;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class RealtimeAssetsClient implements ClientModInitializer {
    /**
     * Namespace for the identifiers this class builds for its HUD elements.
     */
    public static final String MOD_ID = "realtime_assets";

    /**
     * Set on the first tick in a world and cleared when the world goes away, so prewarming runs
     * once per join instead of every tick.
     */
    private boolean worldJoined;
    /**
     * Stays false until ControlChannel.sendHello returns true, which stops the retry loop; it is
     * cleared again on leaving the world.
     */
    private boolean helloSent;
    /**
     * Ticks to wait before the next hello attempt; only decremented while a hello is still pending
     * and the player is in a world.
     */
    private int helloCooldownTicks;
    /**
     * Left-Alt state from the previous tick, so interaction mode is only changed on a press or a
     * release, not re-sent every tick.
     */
    private boolean webAltWasDown;

    @Override
    public void onInitializeClient() {
        // Both channels are registered here, before the tick handler below can call
        // ControlChannel.sendHello or AbyssHudChannel.tick.
        ControlChannel.register();
        AbyssHudChannel.register();
        SoundPlayer.preloadDuelsSounds();
        // Started asynchronously so client startup does not wait for the web runtime; the tick
        // handler and commands call into it regardless.
        WebRuntime.INSTANCE.initializeAsync();

        // Anchored before the vanilla chat element, so the abyss HUD is drawn under chat rather
        // than over it.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, class_2960.method_60655(MOD_ID, "abyss_hud"),
                (context, tickCounter) -> AbyssHudRenderer.render(context));
        // Added last, so overlays are drawn after the other registered HUD elements.
        HudElementRegistry.addLast(class_2960.method_60655(MOD_ID, "overlays"),
                (context, tickCounter) -> OverlayRenderer.render(context));
        // Runs at the end of every client tick, in and out of a world; each step below recomputes
        // the in-world test from the same two fields.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            AbyssHudChannel.tick(client.field_1687 != null && client.field_1724 != null);
            WebRuntime.INSTANCE.tick(client.field_1687 != null && client.field_1724 != null);
            // Polls the left Alt key through the client's window handle each tick instead of
            // relying on key events.
            boolean webAltDown = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_ALT);
            // Example: Alt is held for three ticks, so the handler calls setInteractionMode(true)
            // on the first tick, makes no call on the next two, and calls
            // setInteractionMode(false) on the tick it is released.
            if (webAltDown != this.webAltWasDown) {
                WebRuntime.INSTANCE.setInteractionMode(webAltDown);
            }
            this.webAltWasDown = webAltDown;
            // The first tick with both fields set counts as a join, and CinematicRenderer.prewarm
            // runs exactly once for it.
            if (!this.worldJoined && client.field_1687 != null && client.field_1724 != null) {
                this.worldJoined = true;
                CinematicRenderer.prewarm();
            }
            // The && chain short-circuits, so the counter only decrements while a hello is pending
            // in a world. It is post-decremented, so a retry fires every 21 ticks. Trace: the
            // counter starts at 0, 0 <= 0 passes and it is reset to 20. If the send fails, ticks
            // see 20, 19, … 1 and fail, and the 21st tick sees 0 and tries again.
            if (!this.helloSent && client.field_1687 != null && client.field_1724 != null && this.helloCooldownTicks-- <= 0) {
                this.helloCooldownTicks = 20;
                // The chat confirmation is only shown when sendHello returns true; a false return
                // leaves helloSent false for the next retry.
                this.helloSent = ControlChannel.sendHello();
                if (this.helloSent) {
                    client.field_1724.method_7353(class_2561.method_43470("KarmancosGen2.5 conectado al plugin channel."), false);
                }
            }
            // Leaving the world only checks field_1687. All four fields go back to their defaults,
            // so the next join prewarms, sends hello at once with the counter at 0, and re-detects
            // Alt from released.
            if (this.worldJoined && client.field_1687 == null) {
                this.worldJoined = false;
                this.helloSent = false;
                this.helloCooldownTicks = 0;
                this.webAltWasDown = false;
            }
        });
        this.registerClientCommands();
    }

    /**
     * Every command returns 1 on success and 0 when it reports an error, which is Brigadier's
     * result count; all feedback goes only to the local chat.
     */
    private void registerClientCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Passes an empty player string to the local cinematic preview.
            dispatcher.register(ClientCommandManager.literal("kapreview").executes(context -> {
                playLocalCinematic("");
                context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: preview cinematografico iniciado."));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kapreload")
                    .then(ClientCommandManager.argument("url", StringArgumentType.greedyString())
                            .executes(context -> {
                                String url = StringArgumentType.getString(context, "url");
                                // The preload future can complete off the client thread, so the
                                // chat message is handed to the client's executor instead of being
                                // sent from the completing thread. A null throwable selects the
                                // success text; any failure selects the text pointing at the log.
                                RemoteAssetCache.INSTANCE.preload(url, true).whenComplete((ignored, throwable) -> context.getSource().getClient().execute(() -> context.getSource()
                                        .sendFeedback(class_2561.method_43470(throwable == null ? "KarmancosGen2.5: asset descargado para esta sesion." : "KarmancosGen2.5: no se pudo descargar el asset. Revisa latest.log."))));
                                return 1;
                            })));
            // Shows a probe message and a test overlay with the same 15 000 ms lifetime.
            dispatcher.register(ClientCommandManager.literal("ratestoverlay").executes(context -> {
                OverlayRenderer.showProbe("Overlay local OK", 15_000L);
                addTestOverlay("local_test", "default:warning", 15_000L);
                context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: overlay local creado."));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("ratestsound").executes(context -> {
                SoundPlayer.play(new SoundSpec("default:ding", 0.8f));
                context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: sonido local reproducido."));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kawebhud").executes(context -> {
                WebRuntime.INSTANCE.showPreviewHud();
                context.getSource()
                        .sendFeedback(class_2561.method_43470("KarmancosGen2.5: showcase web HUD creado. Pulsa Alt izquierdo para interactuar."));
                return 1;
            }));
            // The bare command falls back to "banner", and each literal passes its own name
            // through as the scenario string.
            dispatcher.register(ClientCommandManager.literal("kawebgachatest")
                    .executes(context -> showGachaTest(context, "banner"))
                    .then(ClientCommandManager.literal("banner").executes(context -> showGachaTest(context, "banner")))
                    .then(ClientCommandManager.literal("b").executes(context -> showGachaTest(context, "b")))
                    .then(ClientCommandManager.literal("a").executes(context -> showGachaTest(context, "a")))
                    .then(ClientCommandManager.literal("s").executes(context -> showGachaTest(context, "s")))
                    .then(ClientCommandManager.literal("ss").executes(context -> showGachaTest(context, "ss")))
                    .then(ClientCommandManager.literal("sequence").executes(context -> showGachaTest(context, "sequence")))
                    .then(ClientCommandManager.literal("results").executes(context -> showGachaTest(context, "results")))
                    .then(ClientCommandManager.literal("clear").executes(context -> showGachaTest(context, "clear"))));
            dispatcher.register(ClientCommandManager.literal("kawebtelemetry").executes(context -> {
                WebRuntime.INSTANCE.showTelemetryPreview();
                context.getSource()
                        .sendFeedback(class_2561.method_43470("KarmancosGen2.5: telemetría web activa. Alt izquierdo para usar el botón."));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kawebcard").executes(context -> {
                WebRuntime.INSTANCE.showDataCardPreview();
                context.getSource()
                        .sendFeedback(class_2561.method_43470("KarmancosGen2.5: tarjeta de datos personalizada creada."));
                return 1;
            }));
            // Unlike the gacha command, this has no bare form, so a sub-argument is required;
            // "clear" calls clearDuelTest instead of going through showDuelTest.
            dispatcher.register(ClientCommandManager.literal("kawebdueltest")
                    .then(ClientCommandManager.literal("1v1").executes(context -> showDuelTest(context, "1v1")))
                    .then(ClientCommandManager.literal("2v2").executes(context -> showDuelTest(context, "2v2")))
                    .then(ClientCommandManager.literal("dead").executes(context -> showDuelTest(context, "dead")))
                    .then(ClientCommandManager.literal("queue").executes(context -> showDuelTest(context, "queue")))
                    .then(ClientCommandManager.literal("invite").executes(context -> showDuelTest(context, "invite")))
                    .then(ClientCommandManager.literal("win").executes(context -> showDuelTest(context, "win")))
                    .then(ClientCommandManager.literal("lose").executes(context -> showDuelTest(context, "lose")))
                    .then(ClientCommandManager.literal("draw").executes(context -> showDuelTest(context, "draw")))
                    .then(ClientCommandManager.literal("clear").executes(context -> {
                        WebRuntime.INSTANCE.clearDuelTest();
                        context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: preview de duelo ocultada."));
                        return 1;
                    })));
            dispatcher.register(ClientCommandManager.literal("kawebduelsound")
                    .then(ClientCommandManager.literal("notification").executes(context -> playDuelSound(context, "notification")))
                    .then(ClientCommandManager.literal("countdown").executes(context -> playDuelSound(context, "countdown")))
                    .then(ClientCommandManager.literal("result").executes(context -> playDuelSound(context, "result")))
                    .then(ClientCommandManager.literal("death").executes(context -> playDuelSound(context, "death")))
                    .then(ClientCommandManager.literal("game").executes(context -> playDuelSound(context, "game"))));
            // "id" is a single word, while "json" is greedy and takes the rest of the line
            // including spaces.
            dispatcher.register(ClientCommandManager.literal("kawebpatch")
                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                            .then(ClientCommandManager.argument("json", StringArgumentType.greedyString())
                                    .executes(context -> {
                                        try {
                                            String id = StringArgumentType.getString(context, "id");
                                            // Gson throws a RuntimeException subclass both for
                                            // malformed text and for valid JSON that is not an
                                            // object, such as an array or a number. The catch
                                            // below turns either case into the invalid-JSON error.
                                            JsonObject data = JsonParser.parseString(StringArgumentType.getString(context, "json")).getAsJsonObject();
                                            // The current wall-clock time in milliseconds goes in
                                            // as the second argument. A false return is reported
                                            // as an unknown component, not as bad data.
                                            if (WebRuntime.INSTANCE.patchState(id, System.currentTimeMillis(), data)) {
                                                context.getSource()
                                                        .sendFeedback(class_2561.method_43470("KarmancosGen2.5: datos aplicados a " + id + "."));
                                                return 1;
                                            }
                                            context.getSource()
                                                    .sendError(class_2561.method_43470("KarmancosGen2.5: componente web no encontrado."));
                                            return 0;
                                        } catch (RuntimeException exception) {
                                            context.getSource()
                                                    .sendError(class_2561.method_43470("KarmancosGen2.5: JSON inválido."));
                                            return 0;
                                        }
                                    }))));
            dispatcher.register(ClientCommandManager.literal("kawebstate").executes(context -> {
                WebRuntime.INSTANCE.animatePreviewData();
                context.getSource()
                        .sendFeedback(class_2561.method_43470("KarmancosGen2.5: datos web hidratados sin recargar."));
                return 1;
            }));
            // Same parsing and error handling as kawebpatch, but it always targets the fixed id
            // "preview-telemetry".
            dispatcher.register(ClientCommandManager.literal("kawebdata")
                    .then(ClientCommandManager.argument("json", StringArgumentType.greedyString())
                            .executes(context -> {
                                try {
                                    JsonObject data = JsonParser.parseString(StringArgumentType.getString(context, "json")).getAsJsonObject();
                                    // A false result is read as the telemetry preview not existing
                                    // yet, so the error tells the user to run /kawebtelemetry
                                    // first.
                                    boolean applied = WebRuntime.INSTANCE.patchState("preview-telemetry", System.currentTimeMillis(), data);
                                    if (applied) {
                                        context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: variables web actualizadas."));
                                        return 1;
                                    }
                                    context.getSource().sendError(class_2561.method_43470("KarmancosGen2.5: ejecuta /kawebtelemetry primero."));
                                    return 0;
                                } catch (RuntimeException exception) {
                                    context.getSource().sendError(class_2561.method_43470("KarmancosGen2.5: JSON inválido."));
                                    return 0;
                                }
                            })));
            dispatcher.register(ClientCommandManager.literal("kawebclear").executes(context -> {
                WebRuntime.INSTANCE.clear();
                context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: componentes web eliminados."));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kawebstatus").executes(context -> {
                context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: " + WebRuntime.INSTANCE.statusText()));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kawebreload").executes(context -> {
                WebRuntime.INSTANCE.restartHudSurface();
                context.getSource().sendFeedback(class_2561.method_43470("KarmancosGen2.5: superficie web reiniciada."));
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kawebfocus").executes(context -> {
                // Sends no chat feedback, unlike the other commands.
                WebRuntime.INSTANCE.enterInteractionMode();
                return 1;
            }));
            dispatcher.register(ClientCommandManager.literal("kawebpage")
                    .then(ClientCommandManager.literal("dashboard").executes(context -> openPreviewPage(context, "dashboard")))
                    .then(ClientCommandManager.literal("mission").executes(context -> openPreviewPage(context, "mission")))
                    .then(ClientCommandManager.literal("profile").executes(context -> openPreviewPage(context, "profile"))));
            // The URL is greedy so it can contain spaces, and it is passed to openRemotePage
            // unchanged.
            dispatcher.register(ClientCommandManager.literal("kaweburl")
                    .then(ClientCommandManager.argument("url", StringArgumentType.greedyString()).executes(context -> {
                        String url = StringArgumentType.getString(context, "url");
                        try {
                            WebRuntime.INSTANCE.openRemotePage(url);
                            context.getSource()
                                    .sendFeedback(class_2561.method_43470("KarmancosGen2.5: abriendo página aislada."));
                            return 1;
                        } catch (IllegalArgumentException exception) {
                            context.getSource()
                                    .sendError(class_2561.method_43470("KarmancosGen2.5: solo se permiten URLs HTTPS públicas."));
                            return 0;
                        }
                    })));
        });
    }

    /**
     * Shared by every gacha sub-command; the scenario string is passed unchecked and echoed in the
     * feedback.
     */
    private int showGachaTest(CommandContext<FabricClientCommandSource> context, String scenario) {
        WebRuntime.INSTANCE.showGachaPreview(scenario);
        context.getSource()
                .sendFeedback(class_2561.method_43470("KarmancosGen2.5: preview gacha " + scenario + "."));
        return 1;
    }

    private static int openPreviewPage(CommandContext<FabricClientCommandSource> context, String name) {
        WebRuntime.INSTANCE.openPreviewPage(name);
        context.getSource()
                .sendFeedback(class_2561.method_43470("KarmancosGen2.5: preview web " + name + " abierta."));
        return 1;
    }

    private static int showDuelTest(CommandContext<FabricClientCommandSource> context, String scenario) {
        WebRuntime.INSTANCE.showDuelTest(scenario);
        context.getSource()
                .sendFeedback(class_2561.method_43470("KarmancosGen2.5: render de duelo " + scenario + " iniciado."));
        return 1;
    }

    /**
     * Maps a command word to a sound alias and plays it at volume 0.85.
     */
    private static int playDuelSound(CommandContext<FabricClientCommandSource> context, String sound) {
        // "countdown" has no case of its own and reaches the default branch, as would any other
        // word. The command tree only supplies the five listed words.
        String alias = switch (sound) {
            case "notification" -> "default:duels_notification";
            case "result" -> "default:duels_result";
            case "death" -> "default:duels_teammate_death";
            case "game" -> "default:duels_game_overlay";
            default -> "default:duels_countdown";
        };
        SoundPlayer.play(new SoundSpec(alias, 0.85f));
        // A countdown plays the countdown sound once now and four more times at 1, 2, 3 and 4
        // seconds, so five ticks over about four seconds.
        if (sound.equals("countdown")) {
            for (int second = 1; second <= 4; second++) {
                // With no executor given, delayedExecutor runs these plays on the common
                // ForkJoinPool after the delay, not on the client thread. The command returns
                // before any of them fires.
                CompletableFuture.delayedExecutor(second, TimeUnit.SECONDS)
                        .execute(() -> SoundPlayer.play(new SoundSpec("default:duels_countdown", 0.85f)));
            }
        }
        context.getSource()
                .sendFeedback(class_2561.method_43470("KarmancosGen2.5: prueba de sonido " + sound + " iniciada."));
        return 1;
    }

    /**
     * Builds a fixed 6000 ms preview with a default impact sound at volume 1.0, and normalizes it
     * before use.
     */
    private static void playLocalCinematic(String player) {
        CinematicSpec spec = new CinematicSpec(
                "karmancos_local_preview", player, 6000L, true, "default:cinematic_impact", 1.0f
        ).normalized();
        // Takes the sound URL and volume from the normalized spec, so the sound matches what the
        // cinematic carries. The cinematic is started from the callback given to playSynchronized
        // instead of directly.
        SoundPlayer.playSynchronized(
                new SoundSpec(spec.soundUrl(), spec.soundVolume()),
                () -> AssetState.INSTANCE.playCinematic(spec)
        );
    }

    /**
     * Builds an OverlaySpec from the caller's id, URL and TTL plus fixed positional values. It is
     * normalized before AssetState receives it, as cinematic specs are above.
     */
    private static void addTestOverlay(String id, String url, long ttlMs) {
        AssetState.INSTANCE.addOverlay(new OverlaySpec(
                id, url, 0, 28, 180, 90, Anchor.TOP_CENTER, 1.0f, 1000, ttlMs, false, 300L, 300L
        ).normalized());
    }
}
