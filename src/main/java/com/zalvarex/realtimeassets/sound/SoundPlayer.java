/*
 * Plays short sounds on the client from a URL, a bundled resource or a generated tone.
 * playSynchronized resolves the spec's URL through bytes. That method maps "default:" names to
 * bundled or synthesized audio, or downloads an allowed URL over HTTP, and both paths share one
 * cache of futures. The bytes are decoded to 16-bit PCM, loaded into a Clip at the requested gain
 * and started, and a failure logs a warning and falls back to the error tone. Loading runs on
 * CompletableFuture worker threads, but when a cached future is already complete, thenAccept runs
 * playback on the calling thread.
 */
package com.zalvarex.realtimeassets.sound;

import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.net.SecurityPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class SoundPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5");
    /**
     * Largest accepted download body is 12 × 1024 × 1024 = 12,582,912 bytes, checked only after
     * the whole body has been received.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * Shared client with an 8-second connect timeout; Redirect.NORMAL follows redirects except
     * from HTTPS to HTTP.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Futures keyed by URL, or by "default:" plus the normalized name, so concurrent requests for
     * one sound share a single load; only failed downloads are ever removed, so successful entries
     * stay for the life of the process.
     */
    private static final Map<String, CompletableFuture<byte[]>> CACHE = new ConcurrentHashMap<>();

    private SoundPlayer() {
    }

    public static void play(SoundSpec spec) {
        // Uses a no-op start callback for callers that need no notification.
        playSynchronized(spec, () -> {
        });
    }

    /**
     * Loads the bundled Duels sounds into the cache ahead of their first use.
     */
    public static void preloadDuelsSounds() {
        // Each call only starts the asynchronous load and stores its future in the cache; the
        // returned futures are ignored here.
        defaultSound("quick_action_click");
        defaultSound("gacha_pull");
        defaultSound("duels_notification");
        defaultSound("duels_countdown");
        defaultSound("duels_result");
        defaultSound("duels_teammate_death");
        defaultSound("duels_game_overlay");
    }

    public static void playSynchronized(SoundSpec spec, Runnable onStart) {
        SoundSpec normalized = spec.normalized();
        // Guards onStart so it runs at most once, whether playback starts or the load fails.
        AtomicBoolean started = new AtomicBoolean();
        Runnable startOnce = () -> {
            if (started.compareAndSet(false, true)) {
                onStart.run();
            }
        };
        // exceptionally covers both a failed load and a SoundException thrown by playBytes. On
        // failure onStart still runs, so a caller waiting on it is still notified, and the error
        // tone then plays at 0.65 volume with its own no-op callback.
        bytes(normalized.url()).thenAccept(bytes -> playBytes(bytes, normalized.volume(), startOnce)).exceptionally(throwable -> {
            LOGGER.warn("Could not play sound: {}", normalized.url(), throwable);
            startOnce.run();
            bytes("default:error_sound").thenAccept(bytes -> playBytes(bytes, 0.65F, () -> {
            }));
            return null;
        });
    }

    /**
     * Returns the cached future for a URL: "default:ding" resolves to defaultSound("ding"), and a
     * URL rejected by SecurityPolicy falls back to the error tone instead of failing. Other URLs
     * are downloaded once, and if that download fails, whenComplete removes the entry so the next
     * request retries.
     */
    private static CompletableFuture<byte[]> bytes(String url) {
        if (url.startsWith("default:")) {
            return defaultSound(url.substring("default:".length()));
        }
        if (!SecurityPolicy.isAllowedSoundUrl(url)) {
            LOGGER.warn("Using default:error_sound because sound URL is invalid or blocked: {}", url);
            return defaultSound("error_sound");
        }
        return CACHE.computeIfAbsent(url, ignored -> CompletableFuture.supplyAsync(() -> download(url)).whenComplete((bytes, throwable) -> {
            if (throwable != null) {
                CACHE.remove(url);
            }
        }));
    }

    /**
     * Blocking download with a 12-second request timeout, run inside supplyAsync. Any status
     * outside 200–299 and any body over MAX_BYTES becomes an IOException. Every checked failure is
     * rethrown as the unchecked SoundException so it can leave the supplier lambda and fail the
     * future.
     */
    private static byte[] download(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(12)).header("User-Agent", "KarmancosGen2.5-Fabric/2.5.0").header("Accept", "audio/mpeg,audio/*,*/*;q=0.8").GET().build();
            HttpResponse<byte[]> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            int status = response.statusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            byte[] body = response.body();
            if (body.length > MAX_BYTES) {
                throw new IOException("Sound is larger than " + MAX_BYTES + " bytes");
            }
            return body;
        } catch (IOException | InterruptedException exception) {
            if (exception instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            throw new SoundException("Could not download sound " + url, exception);
        }
    }

    private static void playBytes(byte[] bytes, float volume, Runnable onStart) {
        // The first stream detects container and encoding from the raw bytes. The second converts
        // that stream to the PCM format from decodedFormat so a Clip can open it, which matters
        // for compressed input.
        try (AudioInputStream input = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
            AudioFormat decodedFormat = decodedFormat(input.getFormat());
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(decodedFormat, input)) {
                Clip clip = AudioSystem.getClip();
                // Clip.open reads all audio data into the clip, so both streams can be closed by
                // the try blocks while playback continues.
                clip.open(decoded);
                applyVolume(clip, volume);
                // Closes the clip when it stops or closes, releasing its audio line once playback
                // ends.
                clip.addLineListener(event -> {
                    if (event.getType() == LineEvent.Type.STOP || event.getType() == LineEvent.Type.CLOSE) {
                        clip.close();
                    }
                });
                // onStart runs after the clip is opened and its gain set, right before start. If
                // any earlier step throws, it is skipped here and the caller's exceptionally
                // branch runs it instead.
                onStart.run();
                clip.start();
            }
        } catch (Exception exception) {
            throw new SoundException("Unsupported or broken sound data", exception);
        }
    }

    /**
     * Target is signed 16-bit little-endian PCM at the source rate and channel count. Frame size
     * is channels × 2 bytes, so stereo gives 4 bytes per frame, and the PCM frame rate equals the
     * sample rate.
     */
    private static AudioFormat decodedFormat(AudioFormat source) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16, source.getChannels(), source.getChannels() * 2, source.getSampleRate(), false);
    }

    /**
     * Converts linear volume to decibels with 20·log10(volume): 1.0 gives 0 dB, 0.65 about −3.74
     * dB and 0.5 about −6.02 dB. The result is clamped to the control's range. Zero or negative
     * volume uses the minimum gain, and clips without MASTER_GAIN play at their default level.
     */
    private static void applyVolume(Clip clip, float volume) {
        if (!clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            return;
        }
        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        if (volume <= 0.0F) {
            gain.setValue(gain.getMinimum());
            return;
        }
        float decibels = (float) (20.0 * Math.log10(volume));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
    }

    /**
     * Matching is case-insensitive and any unknown name maps to ding, so the cache key is always
     * "default:" plus one of the listed names. cinematic_impact loads a bundled WAV, while the
     * duels_ names, quick_action_click and gacha_pull load bundled MP3s. The rest are synthesized:
     * error_sound as 220 Hz for 260 ms and ding as 880 Hz for 180 ms.
     */
    private static CompletableFuture<byte[]> defaultSound(String name) {
        String normalized = switch (name.toLowerCase()) {
            case "error_sound" -> "error_sound";
            case "ding" -> "ding";
            case "cinematic_impact" -> "cinematic_impact";
            case "duels_notification" -> "duels_notification";
            case "duels_countdown" -> "duels_countdown";
            case "duels_result" -> "duels_result";
            case "duels_teammate_death" -> "duels_teammate_death";
            case "duels_game_overlay" -> "duels_game_overlay";
            case "quick_action_click" -> "quick_action_click";
            case "gacha_pull" -> "gacha_pull";
            default -> "ding";
        };
        return CACHE.computeIfAbsent("default:" + normalized, ignored -> CompletableFuture.supplyAsync(() -> {
            if ("cinematic_impact".equals(normalized)) {
                return bundledSound("/assets/realtime_assets/sounds/cinematic_impact.wav");
            }
            if (normalized.startsWith("duels_") || "quick_action_click".equals(normalized) || "gacha_pull".equals(normalized)) {
                return bundledSound("/assets/realtime_assets/sounds/" + normalized + ".mp3");
            }
            return makeTone("error_sound".equals(normalized) ? 220.0 : 880.0, "error_sound".equals(normalized) ? 260 : 180);
        }));
    }

    /**
     * Reads a classpath resource fully. getResourceAsStream returns null for a missing resource,
     * which becomes an IOException and then a SoundException.
     */
    private static byte[] bundledSound(String path) {
        try (InputStream input = SoundPlayer.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IOException("Missing bundled sound: " + path);
            }
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new SoundException("Could not read bundled sound " + path, exception);
        }
    }

    /**
     * Builds a mono 16-bit signed little-endian WAV at 44.1 kHz. The frame count is round(44100 ×
     * ms / 1000), so 180 ms gives 7938 frames and 260 ms gives 11466.
     */
    private static byte[] makeTone(double frequency, int durationMillis) {
        try {
            float sampleRate = 44_100.0F;
            int frames = Math.round(sampleRate * durationMillis / 1_000.0F);
            byte[] pcm = new byte[frames * 2];
            for (int frame = 0; frame < frames; frame++) {
                // The envelope ramps in over the first 800 frames and out over the last 1600,
                // capped at 1, softening both edges; at frame 400 the fade is 0.5.
                double fade = Math.min(1.0, Math.min(frame / 800.0, (frames - frame) / 1_600.0));
                // Peak amplitude is 18000 out of the 32767 a short allows.
                short sample = (short) (Math.sin(2.0 * Math.PI * frequency * frame / sampleRate) * 18_000.0 * fade);
                // Low byte first, matching the little-endian format declared below.
                pcm[frame * 2] = (byte) (sample & 0xff);
                pcm[frame * 2 + 1] = (byte) ((sample >> 8) & 0xff);
            }
            AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Wrapping the samples in a WAVE header lets playBytes read generated tones the same
            // way as bundled and downloaded files.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, output);
            return output.toByteArray();
        } catch (IOException exception) {
            throw new SoundException("Could not create default sound", exception);
        }
    }

    /**
     * Unchecked wrapper so load and decode failures can pass through CompletableFuture lambdas.
     */
    @Environment(EnvType.CLIENT)
    public static final class SoundException extends RuntimeException {
        public SoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
