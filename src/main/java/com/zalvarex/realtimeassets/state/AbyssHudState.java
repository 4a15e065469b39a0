/*
 * Holds the latest kind, value and maximum for one HUD bar in a single shared instance. update
 * clamps the input and stamps the time, and snapshot reports nothing once the data is cleared or
 * more than 10 seconds old.
 */
package com.zalvarex.realtimeassets.state;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AbyssHudState {
    public static final AbyssHudState INSTANCE = new AbyssHudState();
    private static final long STALE_AFTER_MILLIS = 10_000L;

    private Kind kind = Kind.NONE;
    private int value;
    private int maximum = 1;
    private long updatedAtMillis;

    private AbyssHudState() {
    }

    /**
     * Maximum is at least 1 and value is clamped into 0..maximum, so update(1, 15, 10) stores
     * FROST 10/10 and update(2, 5, 0) stores ECLIPSE 1/1.
     */
    public void update(int kindId, int value, int maximum) {
        this.kind = Kind.fromId(kindId);
        this.maximum = Math.max(1, maximum);
        this.value = Math.max(0, Math.min(value, this.maximum));
        this.updatedAtMillis = System.currentTimeMillis();
    }

    public void clear() {
        this.kind = Kind.NONE;
        this.value = 0;
        this.maximum = 1;
        this.updatedAtMillis = 0L;
    }

    /**
     * An updatedAtMillis of 0 means cleared or never set. Either case, or an age over 10 000 ms,
     * yields an invisible NONE 0/1 snapshot.
     */
    public Snapshot snapshot() {
        boolean fresh = updatedAtMillis > 0L
                && System.currentTimeMillis() - updatedAtMillis <= STALE_AFTER_MILLIS;
        if (!fresh) {
            return new Snapshot(Kind.NONE, 0, 1);
        }
        return new Snapshot(kind, value, maximum);
    }

    @Environment(EnvType.CLIENT)
    public enum Kind {
        NONE(0), FROST(1), ECLIPSE(2);

        /**
         * Unknown ids, including negative ones, map to NONE.
         */
        private static Kind fromId(int id) {
            return switch (id) {
                case 1 -> FROST;
                case 2 -> ECLIPSE;
                default -> NONE;
            };
        }

        private final int id;

        Kind(int id) {
            this.id = id;
        }
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(Kind kind, int value, int maximum) {
        public boolean visible() {
            return kind != Kind.NONE;
        }
    }
}
