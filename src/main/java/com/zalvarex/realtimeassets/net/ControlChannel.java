/*
 * Carries a JSON control protocol over the realtime_assets:control channel in both directions with
 * one string codec. Each incoming message is moved to the client thread, parsed into a JsonObject
 * and dispatched on its action field to AssetState, SoundPlayer, RemoteAssetCache or WebRuntime;
 * any runtime failure along the way is logged and the message dropped. Outgoing traffic is either
 * a fixed hello advertising the client's capabilities or a web overlay event wrapped with an id, a
 * name and a request id. The decoder accepts both length-prefixed strings and bare JSON bodies.
 */
package com.zalvarex.realtimeassets.net;

import com.zalvarex.realtimeassets.cache.RemoteAssetCache;
import com.zalvarex.realtimeassets.model.CinematicSpec;
import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.sound.SoundPlayer;
import com.zalvarex.realtimeassets.state.AssetState;
import com.zalvarex.realtimeassets.web.WebProtocolParser;
import com.zalvarex.realtimeassets.web.WebRuntime;
import com.zalvarex.realtimeassets.web.model.WebOverlaySpec;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class ControlChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5");
    /**
     * One Gson instance serves both for parsing incoming messages and for serializing outgoing
     * events.
     */
    private static final Gson GSON = new Gson();
    public static final class_8710.class_9154<ControlPayload> ID = new class_8710.class_9154<>(
        class_2960.method_60655("realtime_assets", "control")
    );

    private ControlChannel() {
    }

    public static void register() {
        // The same codec is registered for both directions, so the server can send control
        // messages and the client can reply on the same channel.
        PayloadTypeRegistry.playS2C().register(ID, ControlPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ID, ControlPayload.CODEC);
        // execute moves handling onto the client thread, where the state singletons are changed;
        // safeHandle keeps a bad message from throwing out of that task.
        ClientPlayNetworking.registerGlobalReceiver(
            ID,
            (payload, context) -> context.client().execute(() -> safeHandle(payload.json()))
        );
    }

    /**
     * Returns false without sending when the channel cannot be sent on, and also when the send
     * throws. The JSON body is a fixed string carrying a version, a brand and a capabilities map.
     */
    public static boolean sendHello() {
        if (!ClientPlayNetworking.canSend(ID)) {
            return false;
        }
        try {
            ClientPlayNetworking.send(new ControlPayload("{\"action\":\"hello\",\"version\":\"2.9.2\",\"brand\":\"KarmancosGen2.5\",\"capabilities\":{\"webOverlay\":1,\"transparentWebHud\":true,\"webPages\":true,\"webInput\":true,\"customData\":true,\"webCommands\":2,\"nativeHitActions\":1,\"quickActions\":4,\"duelsHud\":4,\"duelsResult\":2,\"duelsQueue\":5,\"duelsAudio\":3,\"gachaUi\":3,\"nativeItemModels\":2}}"));
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not send realtime assets hello payload.", exception);
            return false;
        }
    }

    /**
     * Returns true only once the message has been handed to send; a missing channel, an oversized
     * result or a send failure each yield false. payload must be non-null because it is
     * deep-copied.
     */
    public static boolean sendWebEvent(String id, String name, JsonObject payload) {
        if (!ClientPlayNetworking.canSend(ID)) return false;
        JsonObject message = new JsonObject();
        message.addProperty("action", "webOverlayEvent");
        message.addProperty("id", id);
        message.addProperty("name", name);
        // nanoTime written as an unsigned base-36 string gives a compact request id, and the
        // unsigned conversion keeps a negative nanoTime value free of a minus sign.
        message.addProperty("requestId", Long.toUnsignedString(System.nanoTime(), 36));
        // The copy keeps the caller's JsonObject from being nested inside this message.
        message.add("payload", payload.deepCopy());
        String json = GSON.toJson(message);
        // The limit counts UTF-16 characters of the serialized text, not encoded bytes, and
        // anything longer is dropped without a log entry.
        if (json.length() > 24_576) return false;
        try {
            ClientPlayNetworking.send(new ControlPayload(json));
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not send web overlay event", exception);
            return false;
        }
    }

    /**
     * RuntimeException covers Gson parse errors, the IllegalArgumentException from
     * requiredStringList and wrong JSON types. One bad message is therefore logged with its full
     * text, and later messages are still handled.
     */
    private static void safeHandle(String json) {
        try {
            handle(json);
        } catch (RuntimeException exception) {
            LOGGER.warn("Ignored invalid realtime asset payload: {}", json, exception);
        }
    }

    /**
     * An unknown action falls through to the empty default and is ignored, and any exception
     * thrown by the parsers ends only this message, inside safeHandle. For the web overlay state
     * actions, a missing revision falls back to the current wall-clock time in milliseconds.
     */
    private static void handle(String json) {
        // Gson returns null for empty input, which is what readPayload gives for an empty buffer,
        // so that case is ignored here.
        JsonObject object = GSON.fromJson(json, JsonObject.class);
        if (object == null || !object.has("action")) {
            return;
        }

        String action = object.get("action").getAsString();
        AssetState state = AssetState.INSTANCE;
        switch (action) {
            case "overlay" -> state.addOverlay(ProtocolParser.overlay(object));
            case "patchOverlay" -> {
                String id = ProtocolParser.requiredString(object, "id");
                // A patch for an id with no current overlay is ignored; otherwise the patch is
                // built from the message together with the existing spec.
                state.overlaySpec(id).ifPresent(current -> state.patchOverlay(ProtocolParser.overlayPatch(object, current)));
            }
            case "removeOverlay" -> state.removeOverlay(ProtocolParser.requiredString(object, "id"));
            // Both action names do the same thing, and both need an "ids" array.
            case "removeOverlays", "skipOverlays" -> state.removeOverlays(requiredStringList(object, "ids"));
            case "clearOverlays" -> state.clearOverlays();
            case "characterTexture" -> state.addTexture(ProtocolParser.texture(object));
            case "sound" -> SoundPlayer.play(ProtocolParser.sound(object));
            case "playerBadge" -> state.setPlayerBadge(
                ProtocolParser.requiredString(object, "player"),
                ProtocolParser.requiredString(object, "texture")
            );
            case "clearPlayerBadge" -> state.clearPlayerBadge(ProtocolParser.requiredString(object, "player"));
            case "cinematic" -> {
                // playCinematic is passed to SoundPlayer.playSynchronized as a callback instead of
                // being called here, so the sound player decides when the cinematic starts; the
                // sound URL and volume come from the parsed spec.
                CinematicSpec cinematic = ProtocolParser.cinematic(object);
                SoundPlayer.playSynchronized(
                    new SoundSpec(cinematic.soundUrl(), cinematic.soundVolume()),
                    () -> state.playCinematic(cinematic)
                );
            }
            case "stopCinematic" -> state.stopCinematic(ProtocolParser.requiredString(object, "id"));
            case "clearCinematics" -> state.clearCinematics();
            // refresh is optional and counts as false when absent.
            case "preloadAsset" -> RemoteAssetCache.INSTANCE.preload(
                ProtocolParser.requiredString(object, "url"),
                object.has("refresh") && object.get("refresh").getAsBoolean()
            );
            case "webOverlay" -> {
                WebRuntime.INSTANCE.show(WebProtocolParser.overlay(object));
                // focus is optional, and interaction mode is requested only after the overlay has
                // been shown.
                if (object.has("focus") && object.get("focus").getAsBoolean()) {
                    WebRuntime.INSTANCE.requestInteractionMode();
                }
            }
            case "patchWebOverlay" -> {
                String id = ProtocolParser.requiredString(object, "id");
                WebOverlaySpec current = WebRuntime.INSTANCE.overlaySpec(id);
                // A null spec means no web overlay with that id exists, so the patch is dropped.
                if (current != null) {
                    WebRuntime.INSTANCE.show(WebProtocolParser.overlayPatch(object, current));
                }
            }
            // The state patch may arrive under any of several field names; the first object found wins.
            case "webOverlayState", "webOverlayData" -> WebRuntime.INSTANCE.patchState(
                ProtocolParser.requiredString(object, "id"),
                object.has("revision") ? object.get("revision").getAsLong() : System.currentTimeMillis(),
                object.has("patch") && object.get("patch").isJsonObject() ? object.getAsJsonObject("patch")
                    : object.has("state") && object.get("state").isJsonObject() ? object.getAsJsonObject("state")
                    : object.has("variables") && object.get("variables").isJsonObject() ? object.getAsJsonObject("variables")
                    : object.has("data") && object.get("data").isJsonObject() ? object.getAsJsonObject("data")
                    : new JsonObject()
            );
            case "removeWebOverlay" -> WebRuntime.INSTANCE.remove(ProtocolParser.requiredString(object, "id"));
            case "clearWebOverlays" -> WebRuntime.INSTANCE.clear();
            // url is required, and any extra data is read from the same message by
            // WebProtocolParser.data.
            case "openWebPage" -> WebRuntime.INSTANCE.openRemotePage(
                ProtocolParser.requiredString(object, "url"),
                WebProtocolParser.data(object)
            );
            case "closeWebPage" -> WebRuntime.INSTANCE.closePage();
            default -> {
            }
        }
    }

    /**
     * Throws IllegalArgumentException when the field is missing or is not an array. An empty array
     * yields an empty list, duplicates are kept, and a non-primitive element makes getAsString
     * throw.
     */
    private static List<String> requiredStringList(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonArray()) {
            throw new IllegalArgumentException("Missing array field: " + field);
        }
        JsonArray array = element.getAsJsonArray();
        List<String> values = new ArrayList<>();
        for (JsonElement item : array) {
            values.add(item.getAsString());
        }
        return values;
    }

    @Environment(EnvType.CLIENT)
    public record ControlPayload(String json) implements class_8710 {
        /**
         * Writes with method_10814 but reads through readPayload, so the decoder also accepts
         * bodies that this encoder did not write.
         */
        public static final class_9139<class_9129, ControlPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> buffer.method_10814(payload.json),
            buffer -> new ControlPayload(readPayload(buffer))
        );

        // Accepts either a length-prefixed string or a raw UTF-8 JSON body filling the rest of the buffer.
        private static String readPayload(class_9129 buffer) {
            // Saved so that a failed length-prefixed read can restart from the first byte.
            int start = buffer.readerIndex();
            int readable = buffer.readableBytes();
            // An empty buffer gives an empty string, which handle then ignores.
            if (readable <= 0) return "";
            byte first = buffer.getByte(start);
            // A body starting with '{' is taken as raw UTF-8 JSON covering every remaining byte.
            if (first == '{') return readRawJson(buffer, readable);
            try {
                // Otherwise a length-prefixed string is tried with a limit of Short.MAX_VALUE
                // (32767). If that throws, method_52988 is given the saved start index and the
                // buffer is read raw instead.
                return buffer.method_10800(Short.MAX_VALUE);
            } catch (RuntimeException exception) {
                buffer.method_52988(start);
                return readRawJson(buffer, readable);
            }
        }

        private static String readRawJson(class_9129 buffer, int length) {
            // Reads exactly length bytes, which is everything that was readable, and decodes them
            // as UTF-8; malformed sequences become replacement characters rather than causing an
            // exception.
            byte[] bytes = new byte[length];
            buffer.method_52979(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * Ties the payload to ID, the key its codec is registered under in both directions.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
