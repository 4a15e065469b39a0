/*
 * Loads image assets by URL at most once per client session and shares each result as a future.
 * get maps each URL to one CompletableFuture in a concurrent map, so callers asking for the same
 * URL wait on a single load. load either draws the built-in warning image for default: URLs or
 * downloads the bytes over the shared HttpClient and decodes them, keyed by a SHA-256 hex digest
 * of the URL. A failed load is dropped from the map so the next get tries again, and preload can
 * drop a good one to force a new download.
 */
package com.zalvarex.realtimeassets.cache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class RemoteAssetCache {
    public static final RemoteAssetCache INSTANCE = new RemoteAssetCache();
    private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5");
    /**
     * 32 MiB, that is 33,554,432 bytes; download refuses any body above it.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * One client for every download: connections get at most 8 s to open, and redirects are
     * followed except from HTTPS to HTTP, as Redirect.NORMAL does.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Holds the future rather than the asset, so a URL that is still loading is not fetched a
     * second time by a concurrent get.
     */
    private final Map<String, CompletableFuture<RemoteAsset>> cache = new ConcurrentHashMap<>();

    private RemoteAssetCache() {
    }

    /** The asset of a URL for this session: loaded once, loaded again after a failure. */
    public CompletableFuture<RemoteAsset> get(String url) {
        // computeIfAbsent runs the mapping only for an absent key, so only the first caller starts
        // load on the common pool; later callers get the same future, finished or not.
        CompletableFuture<RemoteAsset> future = cache.computeIfAbsent(url, ignored -> CompletableFuture.supplyAsync(() -> load(url)));
        // whenComplete returns a new stage carrying the same result or exception, and the cleanup
        // runs before that stage completes for the caller.
        return future.whenComplete((asset, throwable) -> {
            if (throwable != null) {
                // The two-argument remove drops the entry only while it still maps to this future,
                // so a newer load started by a refreshing preload survives the old one's failure.
                cache.remove(url, future);
            }
        });
    }

    /** Loads the asset ahead of its first use; refresh forgets the cached one and downloads it again. */
    public CompletableFuture<Void> preload(String url, boolean refresh) {
        // Removing first makes the following get miss the map and start a fresh load; a load
        // already running still completes for whoever holds its future.
        if (refresh) {
            cache.remove(url);
        }
        // The asset is discarded here, but a failed load still completes the returned future
        // exceptionally.
        return get(url).thenAccept(asset -> {
        });
    }

    public void runOnClient(Runnable task) {
        class_310.method_1551().execute(task);
    }

    private static RemoteAsset load(String url) {
        // The key is computed before the branch, so built-in images and downloads are named the
        // same way, each by a 64-character digest.
        String cacheKey = cacheKey(url);
        try {
            // Any URL with this prefix skips the network, whatever follows the colon.
            if (url.startsWith("default:")) {
                return RemoteAsset.fromImage(cacheKey, warningImage());
            }
            return RemoteAsset.decode(cacheKey, download(url));
        } catch (IOException | IllegalArgumentException exception) {
            // IllegalArgumentException covers a URL that URI.create or the request builder
            // rejects, as well as any thrown by decode, so bad input fails the future and is
            // logged.
            LOGGER.warn("Could not load asset {}: {}", url, exception.toString());
            // supplyAsync passes a thrown CompletionException through unwrapped, so callers of get
            // see this exception with the original as its cause.
            throw new CompletionException("Could not load asset " + url, exception);
        }
    }

    private static byte[] download(String url) throws IOException {
        try {
            // Limits the wait for the response to 12 s, on top of the client's 8 s connect limit.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(12)).header("User-Agent", "KarmancosGen2.5-Fabric/2.5.0").header("Accept", "image/*,video/mp4,*/*;q=0.8").GET().build();
            // The body arrives as a stream, so its size can be capped while reading instead of
            // after buffering it all.
            HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream stream = response.body()) {
                int status = response.statusCode();
                // Only 2xx codes pass; a 404 becomes an IOException with the message "HTTP 404",
                // which load turns into a failed future.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status);
                }
                // Reads one byte past the limit at most, so a larger body is refused without being held whole.
                byte[] body = stream.readNBytes(MAX_BYTES + 1);
                // A body of exactly 33,554,432 bytes passes; reading 33,554,433 bytes means there
                // was more.
                if (body.length > MAX_BYTES) {
                    throw new IOException("Asset is larger than " + MAX_BYTES + " bytes");
                }
                return body;
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // this thread can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading " + url, exception);
        }
    }

    // Texture identifiers only allow [a-z0-9/._-], so the key is a digest of the URL.
    private static String cacheKey(String url) {
        try {
            // SHA-256 gives 32 bytes, which HexFormat.of() writes as 64 lowercase hex digits, all
            // inside the allowed set.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(exception);
        }
    }

    // The built-in default:warning image: a warning sign on a dark panel. Any other default: name falls back to it.
    private static BufferedImage warningImage() {
        BufferedImage image = new BufferedImage(180, 90, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Alpha 0xE0 makes the panel about 88% opaque (224 of 255).
        graphics.setColor(new Color(0xE0201A10, true));
        graphics.fillRoundRect(0, 0, 180, 90, 14, 14);
        graphics.setColor(new Color(0xFFFFCC33));
        graphics.setStroke(new BasicStroke(3.0F));
        graphics.drawRoundRect(2, 2, 176, 86, 12, 12);
        // A triangle with its apex at (90, 12) and its base from (56, 78) to (124, 78), centred on
        // the 180-px width.
        graphics.fillPolygon(new int[]{90, 124, 56}, new int[]{12, 78, 78}, 3);
        graphics.setColor(new Color(0xFF201A10));
        // The exclamation mark: a 6 x 28 bar from y 32 to 60, then a 6 x 6 dot from y 65 to 71,
        // both centred on x 90.
        graphics.fillRect(87, 32, 6, 28);
        graphics.fillRect(87, 65, 6, 6);
        graphics.dispose();
        return image;
    }
}
