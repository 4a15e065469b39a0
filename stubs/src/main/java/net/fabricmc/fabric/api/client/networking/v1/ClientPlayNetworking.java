package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's client play networking: payloads are encoded with their registered codec and
 * handed to the stand-in server connection; received bytes are decoded and passed to the global receiver.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        // Fabric also requires the server to have declared the channel; here a connection and a
        // registered codec suffice.
        return class_310.method_1551().method_1562() != null && PayloadTypeRegistry.playC2S().codec(type.id()) != null;
    }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_310.NetworkHandler connection = class_310.method_1551().method_1562();
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (connection == null || codec == null) {
            throw new IllegalStateException("Cannot send " + id + " without a connection or a registered codec");
        }
        class_9129 buffer = new class_9129();
        codec.encode(buffer, payload);
        connection.sendPayload(id, buffer.toByteArray());
    }

    /** The host's part: a payload the server sent on a channel, as bytes. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 id, byte[] bytes) {
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            throw new IllegalArgumentException("No receiver for channel " + id);
        }
        class_310 client = class_310.method_1551();
        // The handler runs on the calling thread, while Fabric runs play payload handlers on the
        // client thread.
        handler.receive(codec.decode(new class_9129(bytes)), () -> client);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
