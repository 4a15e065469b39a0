/*
 * Checks that RemoteAsset decodes GIF and MP4 bytes into per-frame textures, and checks the
 * loading rules of RemoteAssetCache. Frame textures are named remote/<key>/<index> under
 * realtime_assets. The frame helper reads their images back from the client so that pixels can be
 * compared. Host.gif builds the GIFs from frame rectangles, colours, delays, disposal methods and
 * a transparency flag.
 */
package com.zalvarex.realtimeassets.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvarex.realtimeassets.Host;
import com.zalvarex.realtimeassets.Host.GifFrame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletionException;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteAssetTest {
    /**
     * Opaque ARGB values, as getRGB returns them.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private class_310 client;

    @BeforeEach
    void start() {
        client = Host.start();
    }

    /**
     * Returns the image the client holds for one frame of a decoded asset, found by asset key and
     * frame index.
     */
    private BufferedImage frame(String key, int index) {
        return client.method_1531().image(class_2960.method_60655("realtime_assets", "remote/" + key + "/" + index));
    }

    @Test
    void gifFramesFollowTheirDelaysAndLoop() throws Exception {
        // Delays of 40 and 80 hundredths of a second give 400 and 800 ms. Frame 0 shows from 0 to
        // 400 ms and frame 1 from 400 to 1200 ms. So 800 ms shows frame 1, and 1400 ms, 200 ms
        // into the next loop, shows frame 0.
        RemoteAsset asset = RemoteAsset.decode("timing", Host.gif(2, 2, new GifFrame(0, 0, 2, 2, 0xFF0000, 40, "none", false),
                new GifFrame(0, 0, 2, 2, 0x0000FF, 80, "none", false)));
        assertEquals(2, asset.width());
        class_2960 first = asset.textureForNow();
        assertEquals("remote/timing/0", first.path());
        Thread.sleep(800L);
        assertEquals("remote/timing/1", asset.textureForNow().path());
        Thread.sleep(600L);
        assertEquals(first, asset.textureForNow(), "the loop starts again after 1200 ms");
    }

    @Test
    void gifFramesAreComposedWithDisposalAndTransparency() throws Exception {
        // Traced: frame 1 paints blue over 2..3 with 2,2 transparent, so red shows through. Its
        // background disposal clears 2..3 before the all-green frame 2. restoreToPrevious then
        // returns the canvas to red with 2..3 cleared, and frame 3 adds blue only at 0,0.
        RemoteAsset asset = RemoteAsset.decode("disposal", Host.gif(4, 4,
                new GifFrame(0, 0, 4, 4, 0xFF0000, 10, "none", false),
                new GifFrame(2, 2, 2, 2, 0x0000FF, 10, "restoreToBackgroundColor", true),
                new GifFrame(0, 0, 4, 4, 0x00FF00, 10, "restoreToPrevious", false),
                new GifFrame(0, 0, 1, 1, 0x0000FF, 10, "none", false)));
        // The frame images are read back only after a first textureForNow call.
        asset.textureForNow();
        assertEquals(RED, frame("disposal", 1).getRGB(2, 2), "a transparent pixel shows the frame below");
        assertEquals(BLUE, frame("disposal", 1).getRGB(3, 3));
        assertEquals(GREEN, frame("disposal", 2).getRGB(1, 1));
        assertEquals(BLUE, frame("disposal", 3).getRGB(0, 0));
        assertEquals(RED, frame("disposal", 3).getRGB(1, 1), "restored to what was before the green frame");
        assertEquals(0, frame("disposal", 3).getRGB(3, 3) >>> 24, "cleared to the background");
    }

    @Test
    void mp4FramesAreDecoded() throws Exception {
        File file = File.createTempFile("realtime-assets-test", ".mp4");
        try {
            // 12 frames per second, with three solid 32 by 32 frames of red, green and blue.
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 12);
            for (int color : new int[]{RED, GREEN, BLUE}) {
                encoder.encodeImage(Host.solid(32, 32, color));
            }
            encoder.finish();
            RemoteAsset asset = RemoteAsset.decode("video", Files.readAllBytes(file.toPath()));
            assertEquals(32, asset.width());
            assertEquals(32, asset.height());
            asset.textureForNow();
            int first = frame("video", 0).getRGB(16, 16);
            // Lossy video coding shifts exact colours, so the check asks only for a strong red
            // channel and a weak blue one.
            assertTrue((first >> 16 & 0xFF) > 200 && (first & 0xFF) < 60, "the first frame is red");
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    @Test
    void cacheLoadsAgainAfterAFailureRefreshesAndFallsBackForDefaults() throws Exception {
        // Until a body is put for /late.png, a get on it fails and join throws
        // CompletionException.
        try (Host.Served served = new Host.Served()) {
            String url = served.url("/late.png");
            assertThrows(CompletionException.class, () -> RemoteAssetCache.INSTANCE.get(url).join());
            served.bodies.put("/late.png", Host.png(Host.solid(3, 5, RED)));
            // Once the body exists, the same URL loads the 3 by 5 image, so the earlier failure
            // was not kept.
            RemoteAsset asset = RemoteAssetCache.INSTANCE.get(url).join();
            assertEquals(5, asset.height(), "a failed load is tried again");
            // preload with true replaces the cached entry, so the get chained after it returns a
            // different asset.
            assertNotEquals(asset, RemoteAssetCache.INSTANCE.preload(url, true).thenCompose(ignored -> RemoteAssetCache.INSTANCE.get(url)).join());
        }
        // A load that fails at once is not kept either: each get loads again, so each failure is a new one.
        Throwable previous = null;
        for (int i = 0; i < 200; i++) {
            Throwable failure = assertThrows(CompletionException.class, () -> RemoteAssetCache.INSTANCE.get("not-a-url").join());
            assertNotSame(previous, failure, "a failed load is loaded again");
            previous = failure;
        }
        // A default: URL falls back to a built-in asset, here 90 pixels high.
        assertEquals(90, RemoteAssetCache.INSTANCE.get("default:whatever").join().height());
    }
}
