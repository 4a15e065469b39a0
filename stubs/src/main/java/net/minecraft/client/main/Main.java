/*
 * Stands in for both Minecraft's entry point and the mod loader's startup. The game's main parses
 * launch options and starts its own client, while this one builds a fixed 1280 by 720 window and
 * loads client entrypoints itself. It then drives ticks, frames and input from lines typed on
 * standard input, and stops when that input ends or reads quit.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import net.dimaskama.mcef.api.MCEFApi;
import net.dimaskama.mcef.api.MCEFBrowser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9129;

import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.lwjgl.glfw.GLFW;

/**
 * The start: a stand-in for the host's part of Fabric on Minecraft. It loads each mod's client entrypoints from
 * fabric.mod.json, opens the window, runs the client loop at 20 ticks a second and reads typed lines (see README).
 */
public final class Main {
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private static final Set<Line> OPEN_LINES = Collections.newSetFromMap(new IdentityHashMap<>());
    private static class_310 client;
    private static FabricClientCommandSource source;
    private static double mouseX;
    private static double mouseY;
    private static long queryIds;
    private static volatile long ticks;
    private static BufferedImage drawn;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        boot();
        tick();
        Thread reader = new Thread(Main::readLines, "Typed lines");
        reader.setDaemon(true);
        reader.start();
        while (reader.isAlive()) {
            long next = System.nanoTime() + 50_000_000L;
            tick();
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        GLFW.glfwTerminate();
        System.exit(0);
    }

    /** Opens the window and loads the mods, once; the calling thread becomes the client thread. */
    public static synchronized class_310 boot() throws IOException, ReflectiveOperationException {
        if (client != null) {
            return client;
        }
        client = new class_310(new class_1041(1280, 720, 2));
        source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.report("[feedback] " + message.getString());
            }

            @Override
            public void sendError(class_2561 message) {
                client.report("[error] " + message.getString());
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (var input = url.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            client.report("[host] loading " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            // Only client entrypoints run here. Fabric Loader runs each mod's main entrypoints
            // before the client ones, and those are never called in this stub.
            if (entrypoints.has("client")) {
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    // The object form's adapter field is ignored, and the value is always taken as
                    // a class name built with its no-argument constructor. Fabric Loader would
                    // hand it to the named language adapter, and it also accepts method and field
                    // references.
                    String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    ((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        // Registration fires once, at boot, with a null registry access where Fabric passes a real
        // CommandRegistryAccess to each callback.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null);
        return client;
    }

    /** One client tick: queued tasks, the end-of-tick listeners, then a frame; clips opened since the last tick are reported. */
    public static void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        // Exactly one frame is drawn per tick. The game draws frames independently of its 20 ticks
        // a second, as often as its frame limit allows.
        drawn = frame();
        Set<Line> open = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
                open.add(line);
                if (!OPEN_LINES.contains(line)) {
                    client.report("[sound] clip opened on " + info.getName() + ": " + (line instanceof Clip clip ? clip.getFormat() + ", " + clip.getMicrosecondLength() / 1000 + " ms" : line.getLineInfo()));
                }
            }
        }
        OPEN_LINES.retainAll(open);
        OPEN_LINES.addAll(open);
        ticks++;
    }

    /** One frame: the HUD elements in registry order, then the open screen. */
    public static BufferedImage frame() {
        class_1041 window = client.method_22683();
        BufferedImage image = new BufferedImage(window.method_4486(), window.method_4502(), BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image);
        // A flat fill stands where the game would draw the world beneath the HUD.
        context.method_25294(0, 0, image.getWidth(), image.getHeight(), 0xFF404850);
        HudElementRegistry.render(context, client.method_61966());
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25394(context, (int) mouseX, (int) mouseY, client.method_61966().method_60637(false));
        }
        return image;
    }

    /** Handles one typed line on the client thread. */
    public static void line(String line) throws IOException {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> client.join(rest.isEmpty() ? "Player" : rest);
            case "leave" -> client.leave();
            case "packet" -> packet(rest);
            case "web" -> webQuery(rest);
            case "key" -> {
                String[] parts = rest.split(" ");
                key(Integer.parseInt(parts[0]), "down".equals(parts[1]));
            }
            case "esc" -> {
                key(GLFW.GLFW_KEY_ESCAPE, true);
                key(GLFW.GLFW_KEY_ESCAPE, false);
            }
            case "click" -> {
                String[] parts = rest.split(" ");
                click(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            }
            case "frame" -> {
                ImageIO.write(drawn, "png", new File(rest));
                client.report("[host] frame written to " + rest);
            }
            default -> {
                if (words[0].startsWith("/")) {
                    command(line.trim().substring(1));
                } else {
                    client.report("[host] unknown line: " + line);
                }
            }
        }
    }

    private static void command(String command) {
        try {
            DISPATCHER.execute(command, source);
        } catch (CommandSyntaxException exception) {
            client.report("[error] " + exception.getMessage());
        }
    }

    private static void packet(String rest) {
        String[] parts = rest.split(" ", 2);
        if (client.method_1562() == null) {
            client.report("[host] not connected: join a world first");
            return;
        }
        class_2960 channel = class_2960.method_12829(parts[0]);
        byte[] bytes;
        if ("abyssicp:hud".equals(parts[0])) {
            String[] values = parts[1].trim().split(" ");
            class_9129 buffer = new class_9129();
            buffer.method_52997(Integer.parseInt(values[0])).method_52997(Integer.parseInt(values[1]));
            buffer.method_10804(Integer.parseInt(values[2])).method_10804(Integer.parseInt(values[3]));
            bytes = buffer.toByteArray();
        } else {
            bytes = (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8);
        }
        ClientPlayNetworking.receive(channel, bytes);
    }

    /** The HUD page sends a bridge query: it goes to the routers of its browser's client for realtimeAssetsQuery. */
    private static void webQuery(String request) {
        MCEFBrowser browser = MCEFApi.hudBrowser();
        if (browser == null) {
            client.report("[web] no web HUD page is open");
            return;
        }
        CefQueryCallback callback = new CefQueryCallback() {
            @Override
            public void success(String response) {
                client.report("[web] query answered " + response);
            }

            @Override
            public void failure(int errorCode, String errorMessage) {
                client.report("[web] query failed " + errorCode + ": " + errorMessage);
            }
        };
        for (CefMessageRouter router : browser.getCefBrowser().getClient().routers()) {
            if ("realtimeAssetsQuery".equals(router.config().jsQueryFunction)
                    && router.route(browser.getCefBrowser(), ++queryIds, request, callback)) {
                return;
            }
        }
        client.report("[web] no handler took the query");
    }

    private static void key(int key, boolean down) {
        client.method_22683().setKey(key, down);
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (down) {
                screen.method_25404(new class_11908(key));
            } else {
                screen.method_16803(new class_11908(key));
            }
        }
    }

    private static void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        class_437 screen = client.field_1755;
        if (screen == null) {
            client.report("[host] no screen to click on");
            return;
        }
        screen.method_16014(x, y);
        screen.method_25402(new class_11909(x, y, 0), false);
        screen.method_25406(new class_11909(x, y, 0));
    }

    private static void readLines() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !line.trim().equals("quit")) {
                String typed = line;
                if (typed.startsWith("wait ")) {
                    Thread.sleep(Long.parseLong(typed.substring(5).trim()));
                    continue;
                }
                CompletableFuture<Void> done = new CompletableFuture<>();
                client.execute(() -> {
                    try {
                        line(typed);
                    } catch (RuntimeException | IOException exception) {
                        client.report("[host] could not handle \"" + typed + "\": " + exception);
                    } finally {
                        done.complete(null);
                    }
                });
                done.join();
                // Each line gets a tick of its own, as typing takes time.
                long handledIn = ticks;
                while (ticks <= handledIn) {
                    Thread.sleep(1L);
                }
            }
        } catch (IOException | InterruptedException exception) {
            client.report("[host] input closed: " + exception);
        }
    }
}
