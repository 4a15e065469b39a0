/*
 * Keeps the client's live overlays, named textures, player badges and cinematics in concurrent
 * maps on one shared instance. Overlays and textures load through RemoteAssetCache and are stored
 * only once their asset is ready, inside a task passed to runOnClient. A pending map lets a newer
 * add or a removal cancel an overlay that is still loading. overlays() and cinematics() prune
 * expired or finished entries before returning the rest in order.
 */
package com.zalvarex.realtimeassets.state;

import com.zalvarex.realtimeassets.cache.RemoteAsset;
import com.zalvarex.realtimeassets.cache.RemoteAssetCache;
import com.zalvarex.realtimeassets.model.CinematicSpec;
import com.zalvarex.realtimeassets.model.OverlaySpec;
import com.zalvarex.realtimeassets.model.TextureSpec;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class AssetState {
    public static final AssetState INSTANCE = new AssetState();
    private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5");
    /**
     * Loaded overlays by id; a later entry with the same id replaces the earlier one.
     */
    private final Map<String, OverlayEntry> overlays = new ConcurrentHashMap<>();
    /**
     * Latest requested spec per id whose asset is still loading; the completion task applies a
     * spec only if this map still holds that spec.
     */
    private final Map<String, OverlaySpec> pendingOverlays = new ConcurrentHashMap<>();
    private final Map<String, TextureEntry> textures = new ConcurrentHashMap<>();
    /**
     * Maps a lowercased player name to a texture name; the texture itself is looked up only when
     * read.
     */
    private final Map<String, String> playerBadges = new ConcurrentHashMap<>();
    private final Map<String, CinematicEntry> cinematics = new ConcurrentHashMap<>();

    private AssetState() {
    }

    /**
     * If another addOverlay for the same id, removeOverlay or clearOverlays happens before the
     * load finishes, remove(id, spec) fails and the stale result is dropped. When the new spec
     * keeps the old URL, the original creation time is kept. A ttlMs of 0 or less stores an expiry
     * of 0, meaning the overlay never expires; otherwise it expires ttlMs after the asset is
     * applied.
     */
    public void addOverlay(OverlaySpec spec) {
        pendingOverlays.put(spec.id(), spec);
        RemoteAssetCache.INSTANCE.get(spec.url()).thenAccept(asset -> RemoteAssetCache.INSTANCE.runOnClient(() -> {
            if (!pendingOverlays.remove(spec.id(), spec)) {
                return;
            }
            OverlayEntry existing = overlays.get(spec.id());
            long expiresAt = spec.ttlMs() <= 0L ? 0L : System.currentTimeMillis() + spec.ttlMs();
            long createdAt = existing != null && existing.spec().url().equals(spec.url()) ? existing.createdAtMillis() : System.currentTimeMillis();
            overlays.put(spec.id(), new OverlayEntry(spec, asset, createdAt, expiresAt));
        })).exceptionally(throwable -> {
            LOGGER.warn("Ignored overlay because asset could not be loaded: {}", spec, throwable);
            return null;
        });
    }

    public Optional<OverlaySpec> overlaySpec(String id) {
        OverlayEntry entry = overlays.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.spec());
    }

    /** Updates an overlay, reusing its loaded asset when the URL is unchanged. */
    public void patchOverlay(OverlaySpec spec) {
        // With the same URL, the asset and creation time are reused, and only the spec and expiry
        // change, with the TTL counted from now. A new id or a changed URL goes through the full
        // asynchronous load in addOverlay.
        OverlayEntry existing = overlays.get(spec.id());
        if (existing == null || !existing.spec().url().equals(spec.url())) {
            addOverlay(spec);
            return;
        }
        long expiresAt = spec.ttlMs() <= 0L ? 0L : System.currentTimeMillis() + spec.ttlMs();
        overlays.put(spec.id(), new OverlayEntry(spec, existing.asset(), existing.createdAtMillis(), expiresAt));
    }

    public void removeOverlay(String id) {
        pendingOverlays.remove(id);
        overlays.remove(id);
    }

    public void removeOverlays(List<String> ids) {
        for (String id : ids) {
            removeOverlay(id);
        }
    }

    public void clearOverlays() {
        pendingOverlays.clear();
        overlays.clear();
    }

    /**
     * Removes expired overlays from the map, then returns a list sorted by z ascending, so lower z
     * comes first.
     */
    public List<OverlayEntry> overlays() {
        long now = System.currentTimeMillis();
        overlays.entrySet().removeIf(entry -> entry.getValue().expired(now));
        return overlays.values().stream().sorted(Comparator.comparingInt(entry -> entry.spec().z())).toList();
    }

    public void addTexture(TextureSpec spec) {
        // Failed loads are only logged, leaving any earlier texture with that name in place.
        RemoteAssetCache.INSTANCE.get(spec.url()).thenAccept(asset -> RemoteAssetCache.INSTANCE.runOnClient(() -> textures.put(spec.name(), new TextureEntry(spec, asset)))).exceptionally(throwable -> {
            LOGGER.warn("Ignored texture because asset could not be loaded: {}", spec, throwable);
            return null;
        });
    }

    public Optional<TextureEntry> texture(String name) {
        return Optional.ofNullable(textures.get(name));
    }

    /**
     * Assigns a named texture as the badge for a player.
     * The player name is stored lowercase so lookups ignore casing.
     */
    public void setPlayerBadge(String player, String texture) {
        playerBadges.put(player.toLowerCase(), texture);
    }

    public void clearPlayerBadge(String player) {
        playerBadges.remove(player.toLowerCase());
    }

    public Optional<TextureEntry> playerBadge(String player) {
        String texture = playerBadges.get(player.toLowerCase());
        // A badge that points at a texture not yet loaded reads as empty.
        return texture == null ? Optional.empty() : texture(texture);
    }

    /**
     * Badges whose texture is not loaded are left out of the list.
     */
    public List<PlayerBadgeEntry> playerBadges() {
        return playerBadges.entrySet().stream()
                .map(entry -> texture(entry.getValue())
                        .map(texture -> new PlayerBadgeEntry(entry.getKey(), texture)))
                .flatMap(Optional::stream)
                .toList();
    }

    /** Starts a cinematic, replacing any running one with the same id. */
    public void playCinematic(CinematicSpec spec) {
        CinematicSpec normalized = spec.normalized();
        // Restarting an id resets its start time to now.
        cinematics.put(normalized.id(), new CinematicEntry(normalized, System.currentTimeMillis()));
    }

    public List<CinematicEntry> cinematics() {
        long now = System.currentTimeMillis();
        // Drops finished cinematics, then returns the rest oldest first by start time.
        cinematics.entrySet().removeIf(entry -> entry.getValue().finished(now));
        return cinematics.values().stream().sorted(Comparator.comparingLong(CinematicEntry::createdAtMillis)).toList();
    }

    public void stopCinematic(String id) {
        cinematics.remove(id);
    }

    public void clearCinematics() {
        cinematics.clear();
    }

    @Environment(EnvType.CLIENT)
    public record OverlayEntry(OverlaySpec spec, RemoteAsset asset, long createdAtMillis, long expiresAtMillis) {
        public boolean expired(long now) {
            // An expiry of 0 means no TTL; otherwise the overlay counts as expired from that
            // instant on.
            return expiresAtMillis > 0L && now >= expiresAtMillis;
        }
    }

    @Environment(EnvType.CLIENT)
    public record TextureEntry(TextureSpec spec, RemoteAsset asset) {
    }

    @Environment(EnvType.CLIENT)
    public record PlayerBadgeEntry(String player, TextureEntry texture) {
    }

    @Environment(EnvType.CLIENT)
    public record CinematicEntry(CinematicSpec spec, long createdAtMillis) {
        public boolean finished(long now) {
            // Finished once the elapsed time reaches durationMs, so a duration of 0 or less ends
            // at the next call to cinematics().
            return now - createdAtMillis >= spec.durationMs();
        }
    }
}
