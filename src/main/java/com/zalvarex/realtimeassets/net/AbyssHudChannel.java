/*
 * Runs a small handshake with the server over two channels in the abyssicp namespace. The client
 * keeps sending a hello that carries its protocol version, and the server answers with HUD values.
 * register() installs both codecs and the receiver, so it has to run before tick() can send
 * anything. Incoming values land in the shared AbyssHudState singleton on the client thread, and
 * both a version mismatch and a disconnect clear that state.
 */
package com.zalvarex.realtimeassets.net;

import com.zalvarex.realtimeassets.state.AbyssHudState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

@Environment(EnvType.CLIENT)
public final class AbyssHudChannel {
    /**
     * A HUD payload whose version differs from this one is not applied; the state is cleared
     * instead.
     */
    private static final int PROTOCOL_VERSION = 1;
    private static final int HELLO_INTERVAL_TICKS = 20;
    public static final class_8710.class_9154<HelloPayload> HELLO_ID = new class_8710.class_9154<>(
        class_2960.method_60655("abyssicp", "hello")
    );
    public static final class_8710.class_9154<HudPayload> HUD_ID = new class_8710.class_9154<>(
        class_2960.method_60655("abyssicp", "hud")
    );
    /**
     * A countdown kept across tick() calls; it is reset to 0 on disconnect so that the next
     * connection sends a hello on its first tick.
     */
    private static int helloCooldownTicks;

    private AbyssHudChannel() {
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(HELLO_ID, HelloPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HUD_ID, HudPayload.CODEC);
        // The handler defers to the client thread through execute, so AbyssHudState is changed
        // only there and not on the thread that received the packet.
        ClientPlayNetworking.registerGlobalReceiver(HUD_ID, (payload, context) -> context.client().execute(() -> {
            if (payload.protocolVersion() == PROTOCOL_VERSION) {
                AbyssHudState.INSTANCE.update(payload.kind(), payload.value(), payload.maximum());
            } else {
                AbyssHudState.INSTANCE.clear();
            }
        }));
    }

    public static void tick(boolean connected) {
        if (!connected) {
            helloCooldownTicks = 0;
            AbyssHudState.INSTANCE.clear();
            return;
        }
        // Post-decrement trace: after a send sets the counter to 20, the check sees 20 down to 1
        // and returns for twenty ticks, then sees 0 and sends on the twenty-first, so hellos
        // repeat every 21 ticks while connected. While the channel cannot be sent on, the counter
        // keeps falling below zero, and the hello goes out on the first tick it becomes sendable.
        if (helloCooldownTicks-- > 0 || !ClientPlayNetworking.canSend(HELLO_ID)) {
            return;
        }
        helloCooldownTicks = HELLO_INTERVAL_TICKS;
        ClientPlayNetworking.send(new HelloPayload(PROTOCOL_VERSION));
    }

    @Environment(EnvType.CLIENT)
    public record HelloPayload(int protocolVersion) implements class_8710 {
        public static final class_9139<class_9129, HelloPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> buffer.method_10804(payload.protocolVersion),
            buffer -> new HelloPayload(buffer.method_10816())
        );

        /**
         * Ties the payload to HELLO_ID, the key its codec is registered under.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return HELLO_ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record HudPayload(int protocolVersion, int kind, int value, int maximum) implements class_8710 {
        /**
         * protocolVersion and kind are decoded with readUnsignedByte, so each takes one byte and
         * arrives in the range 0–255. value and maximum use the same method pair as HelloPayload's
         * version. The writer and the reader have to keep this field order.
         */
        public static final class_9139<class_9129, HudPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> {
                buffer.method_52997(payload.protocolVersion);
                buffer.method_52997(payload.kind);
                buffer.method_10804(payload.value);
                buffer.method_10804(payload.maximum);
            },
            buffer -> new HudPayload(
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                buffer.method_10816(),
                buffer.method_10816()
            )
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return HUD_ID;
        }
    }
}
