/*
 * Runs the mod inside the host booted by Main and gives the tests their shared helpers: typed
 * lines, ticks, waits on conditions, checks on printed output, frame pixels, and generated PNG and
 * GIF bytes. A static block records every println(String) to System.out in OUTPUT, which start
 * clears once booting and resetting are done, so each test sees only its own lines. start must run
 * first in each test. until and its wrappers tick the client while they wait, so work that needs
 * ticks can finish. Served is a local HTTP server whose bodies, request counts and gate the tests
 * set directly.
 */
package com.zalvarex.realtimeassets;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalvarex.realtimeassets.state.AbyssHudState;
import com.zalvarex.realtimeassets.state.AssetState;
import com.zalvarex.realtimeassets.web.WebRuntime;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** The mod loaded by the start into the stand-in host, driven by typed lines as a player drives it. */
public final class Host {
    /** What the start prints, line by line, as a player reads it. */
    private static final List<String> OUTPUT = new CopyOnWriteArrayList<>();

    static {
        // The wrapper still writes to the original System.out with autoflush on, so output stays
        // visible while it is recorded.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // Only println(String) is recorded; print, printf or println of other types reach
                // the console without being added.
                OUTPUT.add(line);
                super.println(line);
            }
        });
    }

    private Host() {
    }

    /** Boots the host once, then leaves any world and resets the mod's singletons. */
    public static class_310 start() {
        try {
            class_310 client = Main.boot();
            // If client.field_1687 is still set from a previous test, leave is called so each test
            // begins outside a world and joins afresh.
            if (client.field_1687 != null) {
                client.leave();
            }
            Main.tick();
            // The singletons outlive a test, so each is reset here rather than relying on the
            // previous test to clean up.
            WebRuntime.INSTANCE.clear();
            AssetState.INSTANCE.clearOverlays();
            AssetState.INSTANCE.clearCinematics();
            AbyssHudState.INSTANCE.clear();
            // windowFocused and key 342 are set to fixed values so input state from a previous
            // test does not carry over.
            client.windowFocused = true;
            client.method_22683().setKey(342, false);
            // Cleared last, so lines printed while booting and resetting do not count toward a
            // test's checks.
            OUTPUT.clear();
            return client;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void line(String line) {
        try {
            // Each line is handled as typed text: a chat command, a "packet" or "web" message, or
            // words such as join, leave and esc, as the tests use them.
            Main.line(line);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Main.tick();
        }
    }

    /** Ticks (every 10 ms) until the condition holds. */
    public static void until(BooleanSupplier condition, String what) {
        // Waits give up after 8 s and fail the test, listing every recorded line to show what did
        // happen.
        long deadline = System.currentTimeMillis() + 8_000L;
        // The condition is checked before the first tick, so one that already holds returns
        // without ticking.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what + "; output: " + OUTPUT);
            }
            Main.tick();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public static void sleepTicking(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Built on until so the client keeps ticking through the wait; a plain sleep would leave
        // it idle.
        until(() -> System.currentTimeMillis() >= end, millis + " ms");
    }

    public static long count(String fragment) {
        // Counts lines containing the fragment anywhere, so "500 ms" matches any line with that
        // text.
        return OUTPUT.stream().filter(line -> line.contains(fragment)).count();
    }

    public static boolean reported(String fragment) {
        return count(fragment) > 0;
    }

    public static void awaitReport(String fragment) {
        until(() -> reported(fragment), "\"" + fragment + "\"");
    }

    /** A pixel of a new frame as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        // The mask drops alpha, so 0xFFFF0000 reads as 0xFF0000.
        return Main.frame().getRGB(x, y) & 0xFFFFFF;
    }

    public static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            return output.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static BufferedImage solid(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Every pixel gets the same ARGB value, alpha included, so a 0xFF top byte gives
                // an opaque image.
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    /** One GIF frame: a box of one colour; its first pixel uses a transparent palette entry when asked. */
    public record GifFrame(int x, int y, int width, int height, int rgb, int delayCs, String disposal, boolean transparentFirstPixel) {
    }

    public static byte[] gif(int width, int height, GifFrame... frames) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(output);
                IIOMetadata stream = writer.getDefaultStreamMetadata(null);
                // The stream metadata sets the logical screen size, which can be larger than any
                // frame placed within it.
                IIOMetadataNode streamRoot = (IIOMetadataNode) stream.getAsTree("javax_imageio_gif_stream_1.0");
                IIOMetadataNode screen = (IIOMetadataNode) streamRoot.getElementsByTagName("LogicalScreenDescriptor").item(0);
                screen.setAttribute("logicalScreenWidth", String.valueOf(width));
                screen.setAttribute("logicalScreenHeight", String.valueOf(height));
                stream.setFromTree("javax_imageio_gif_stream_1.0", streamRoot);
                writer.prepareWriteSequence(stream);
                for (GifFrame frame : frames) {
                    // A two-entry palette: index 0 is the frame colour and index 1 pure green,
                    // used only as the transparent entry.
                    IndexColorModel palette = new IndexColorModel(8, 2, new byte[]{(byte) (frame.rgb() >> 16), 0},
                            new byte[]{(byte) (frame.rgb() >> 8), (byte) 0xFF}, new byte[]{(byte) frame.rgb(), 0});
                    // A new indexed image has every sample at 0, so the whole box starts in the
                    // frame colour.
                    BufferedImage image = new BufferedImage(frame.width(), frame.height(), BufferedImage.TYPE_BYTE_INDEXED, palette);
                    if (frame.transparentFirstPixel()) {
                        // Gives pixel (0, 0) index 1 so that pixel alone becomes transparent.
                        image.getRaster().setSample(0, 0, 0, 1);
                    }
                    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
                    IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                    descriptor.setAttribute("imageLeftPosition", String.valueOf(frame.x()));
                    descriptor.setAttribute("imageTopPosition", String.valueOf(frame.y()));
                    IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                    // disposal is passed through as a disposalMethod name; delayCs is in
                    // hundredths of a second, so 10 means 100 ms.
                    control.setAttribute("disposalMethod", frame.disposal());
                    control.setAttribute("delayTime", String.valueOf(frame.delayCs()));
                    control.setAttribute("transparentColorFlag", frame.transparentFirstPixel() ? "TRUE" : "FALSE");
                    // The index is always 1 but counts only when transparentColorFlag is TRUE.
                    control.setAttribute("transparentColorIndex", "1");
                    metadata.setFromTree("javax_imageio_gif_image_1.0", root);
                    writer.writeToSequence(new IIOImage(image, null, metadata), null);
                }
                writer.endWriteSequence();
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A local HTTP server on 127.0.0.1: serves the bodies put in it, 404 for any other path, and counts requests. */
    public static final class Served implements AutoCloseable {
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        public final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        /** Each request waits until it completes: an asset still loading. */
        public volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);
        private final HttpServer server;

        public Served() throws IOException {
            // Port 0 lets the system pick a free port, which port reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The request is counted before the gate, so a held request already shows up in
                // requests.
                requests.computeIfAbsent(path, ignored -> new AtomicInteger()).incrementAndGet();
                // With no executor set, the server handles exchanges on its one dispatcher thread,
                // so a pending gate holds every later request too.
                gate.join();
                byte[] body = bodies.get(path);
                // A length of -1 sends the headers with no body, as the 404 needs.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + port() + path;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
