/*
 * Draws item models for a web-driven gacha overlay on the client HUD. render reads the state JSON
 * of the current overlay spec and tracks the run id, view and reveal index across frames to time
 * animations. It then hands off to a banner, cinematic, sequence or results painter. Each painter
 * turns reward JSON into a class_1799 through stack, which prefers a matching stack from the
 * player's inventory, otherwise builds one, and memoises it in STACK_CACHE. drawStack then
 * centres, rotates and scales it.
 */
package com.zalvarex.realtimeassets.render;

import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.sound.SoundPlayer;
import com.zalvarex.realtimeassets.web.WebRuntime;
import com.zalvarex.realtimeassets.web.model.WebOverlaySpec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10447;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class GachaItemRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5/GachaItems");
    /**
     * Delay before the cinematic view shows its reward; renderCinematic draws nothing until this
     * much time has passed since the view began.
     */
    private static final long REVEAL_MILLIS = 3500L;

    /**
     * Frame-to-frame tracking: lastRunId is embedded in cache keys, while lastView and
     * lastRevealIndex detect changes that restart viewStartedAt, the origin of the cinematic and
     * sequence timers.
     */
    private static String lastRunId = "";
    private static String lastView = "";
    private static int lastRevealIndex = -1;
    private static long viewStartedAt;

    /**
     * Time of the last accepted pull sound, used to debounce beginPullAudio.
     */
    private static long lastMusicStartedAt;
    /**
     * Stacks built by stack(), keyed by run, slot and every reward input that affects the result;
     * cleared when the run id changes or the overlay disappears.
     */
    private static final Map<String, class_1799> STACK_CACHE = new LinkedHashMap<>();
    /**
     * Keys already logged by warnOnce; reset leaves this set alone, so each distinct problem is
     * logged at most once while the class is loaded.
     */
    private static final Set<String> WARNED_KEYS = new HashSet<>();

    private GachaItemRenderer() {}

    public static void render(class_332 graphics) {
        WebOverlaySpec web = WebRuntime.INSTANCE.gachaOverlaySpec();
        // No gacha overlay: forget all timing and cached stacks so the next overlay starts fresh.
        if (web == null) {
            reset();
            return;
        }
        JsonObject state = web.state();
        // A missing view means banner; it is lowercased so the switch matches regardless of case.
        String view = string(state, "view", "banner").toLowerCase(Locale.ROOT);
        String runId = string(state, "runId", web.id());
        int revealIndex = state.has("revealIndex") ? state.get("revealIndex").getAsInt() : -1;
        long now = System.currentTimeMillis();
        // Stacks from an earlier run are dropped here; their keys also embed the old lastRunId, so
        // they could not be hit again anyway.
        if (!runId.equals(lastRunId)) {
            STACK_CACHE.clear();
            lastRunId = runId;
        }
        // The timer restarts on any view change, and in sequence view on each new reveal index, so
        // every revealed item replays its pop animation from zero.
        if (!view.equals(lastView) || ("sequence".equals(view) && revealIndex != lastRevealIndex)) {
            lastView = view;
            lastRevealIndex = revealIndex;
            viewStartedAt = now;
        }
        switch (view) {
            case "cinematic" -> renderCinematic(graphics, state, now - viewStartedAt);
            case "sequence" -> renderSequence(graphics, state, now - viewStartedAt);
            case "results" -> renderResults(graphics, state);
            // Unknown views render as the banner, which animates from wall-clock time rather than
            // elapsed view time.
            default -> renderBanner(graphics, state, now);
        }
    }

    public static void beginPullAudio() {
        long now = System.currentTimeMillis();
        // Calls within 1200 ms of the last accepted one are ignored; e.g. a second call 800 ms
        // later plays nothing and does not extend the window.
        if (now - lastMusicStartedAt < 1200L) return;
        lastMusicStartedAt = now;
        SoundPlayer.play(new SoundSpec("default:gacha_pull", 0.92F));
    }

    private static void renderBanner(
        class_332 g,
        JsonObject state,
        long now
    ) {
        // A missing featured object becomes an empty JsonObject, so stack resolves it to
        // minecraft:barrier.
        JsonObject featured = object(state, "featured");
        class_1799 stack = stack(featured, "banner");
        int w = g.method_51421();
        int h = g.method_51443();
        // Size tracks the shorter screen side: on 854x480, 480 * 0.245 = 117.6, inside the 84 to
        // 154 clamp.
        float size = clamp(Math.min(w, h) * 0.245F, 84F, 154F);
        // Vertical bob with a period of 2π·760 ms, about 4.8 s, and an amplitude of at least 2
        // pixels.
        float bob = (float) Math.sin(now / 760D) *
            Math.max(2F, h * 0.008F);
        drawStack(g, stack, w * 0.5F, h * 0.43F + bob, size, -0.055F);
    }

    private static void renderCinematic(
        class_332 g,
        JsonObject state,
        long elapsed
    ) {
        if (elapsed < REVEAL_MILLIS) return;
        JsonObject reward = bestReward(state);
        if (reward == null) return;

        // t runs from 0 to 1 over the 520 ms after the delay, then stays at 1.
        float t = Math.min(
            1F, (elapsed - REVEAL_MILLIS) / 520F
        );
        float eased = 1F - (float) Math.pow(1F - t, 3D);
        // Overshoot: an ease-out cubic scaled by 1.16 until t = 0.72 (about 1.13 there), then a
        // linear settle from 1.16 to 1.0 at t = 1.
        float pop = t < 0.72F ?
            eased * 1.16F :
            1.16F - ((t - 0.72F) / 0.28F) * 0.16F;
        int w = g.method_51421();
        int h = g.method_51443();
        float target = clamp(
            Math.min(w, h) * 0.285F, 104F, 184F
        );
        // The sway grows with t, reaching ±2.5 pixels once the pop has finished.
        float drift = (float) Math.sin(
            (elapsed - REVEAL_MILLIS) / 430D
        ) * 2.5F * t;
        // The slot part of the cache key includes the reward name, so differently named best
        // rewards get separate entries.
        class_1799 stack = stack(
            reward,
            "cinematic:" + string(reward, "name", "reward")
        );
        // Size is kept at least 1, and rotation eases from -0.34 to 0 as t reaches 1.
        drawStack(
            g,
            stack,
            w * 0.5F,
            h * 0.45F + drift,
            Math.max(1F, target * pop),
            (1F - t) * -0.34F
        );
    }

    private static void renderResults(
        class_332 g, JsonObject state
    ) {
        JsonArray rewards = array(state, "results");
        if (rewards.isEmpty()) return;
        int w = g.method_51421();
        int h = g.method_51443();
        // At most ten results are shown, in a grid of five columns and two rows.
        int n = Math.min(10, rewards.size());
        if (n == 1) {
            drawStack(
                g,
                stack(
                    rewards.get(0).getAsJsonObject(),
                    "results:0"
                ),
                w * 0.5F,
                h * 0.47F,
                clamp(Math.min(w, h) * 0.25F, 92F, 160F),
                0F
            );
            return;
        }
        float left = w * 0.035F;
        float top = h * 0.245F;
        float gridW = w * 0.93F;
        float gridH = h * 0.57F;
        float gap = Math.max(2F, w * 0.004F);
        // Five cells share the grid width minus four gaps. On 854x480: gridW = 794.22, gap =
        // 3.416, cell = 156.11, rowH = (273.6 - 3.416) / 2 = 135.09.
        float cell = (gridW - gap * 4F) / 5F;
        float rowH = (gridH - gap) / 2F;
        // Bounded by both cell width and row height; in the example min(84.3, 74.3) = 74.3, within
        // 34 to 82.
        float itemSize = clamp(
            Math.min(cell * 0.54F, rowH * 0.55F),
            34F,
            82F
        );
        for (int i = 0; i < n; i++) {
            int col = i % 5;
            int row = i / 5;
            float cx = left + col * (cell + gap) + cell * 0.5F;
            // Items sit 39% of the way down their row rather than at its middle.
            float cy = top + row * (rowH + gap) + rowH * 0.39F;
            drawStack(
                g,
                stack(
                    rewards.get(i).getAsJsonObject(),
                    "results:" + i
                ),
                cx,
                cy,
                itemSize,
                0F
            );
        }
    }

    private static void renderSequence(
        class_332 g, JsonObject state, long elapsed
    ) {
        JsonArray rewards = array(state, "results");
        if (rewards.isEmpty()) return;
        // revealIndex is clamped into the results range, so an out-of-range value shows the first
        // or last reward and a missing one shows the first.
        int index = Math.max(
            0,
            Math.min(
                rewards.size() - 1,
                state.has("revealIndex") ?
                    state.get("revealIndex").getAsInt() : 0
            )
        );
        // The pop lasts 360 ms: it starts at 0.86, eases to about 1.08 at t = 0.68, then settles
        // linearly from 1.09 to 1.0.
        float t = Math.min(1F, elapsed / 360F);
        float eased = 1F - (float) Math.pow(1F - t, 3D);
        float pop = t < 0.68F ?
            0.86F + eased * 0.23F :
            1.09F - ((t - 0.68F) / 0.32F) * 0.09F;
        int w = g.method_51421();
        int h = g.method_51443();
        float size = clamp(
            Math.min(w, h) * 0.30F, 112F, 192F
        );
        drawStack(
            g,
            stack(
                rewards.get(index).getAsJsonObject(),
                "sequence:" + index
            ),
            w * 0.5F,
            h * 0.43F,
            size * pop,
            (1F - t) * -0.075F
        );
    }

    /**
     * Returns the first object reward whose rarity matches the state's rarity, ignoring case, with
     * B as the default on both sides; e.g. state SSR with rewards A, ssr, SSR picks the second.
     * With no match, the first element is returned if it is an object, else null.
     */
    private static JsonObject bestReward(JsonObject state) {
        JsonArray rewards = array(state, "results");
        if (rewards.isEmpty()) return null;
        String best = string(state, "rarity", "B");
        for (JsonElement e : rewards) {
            if (!e.isJsonObject()) continue;
            JsonObject reward = e.getAsJsonObject();
            if (best.equalsIgnoreCase(
                string(reward, "rarity", "B")
            )) return reward;
        }
        return rewards.get(0).isJsonObject() ?
            rewards.get(0).getAsJsonObject() : null;
    }

    /**
     * itemId, defaulting to material and then BARRIER, is looked up in the registry, and an
     * unknown id falls back to class_1802.field_8077 with a one-time warning. A cached stack is
     * returned when the key matches; otherwise the inventory is searched before a new stack is
     * built.
     */
    private static class_1799 stack(
        JsonObject reward, String renderSlot
    ) {
        String fallbackId = string(
            reward, "material", "BARRIER"
        );
        String itemId = string(
            reward, "itemId", fallbackId
        ).toLowerCase(Locale.ROOT);
        String name = normalize(
            string(reward, "name", "")
        );
        String modelData = string(
            reward, "customModelData", ""
        );
        String itemModel = string(
            reward, "itemModel", ""
        );
        boolean glint = reward.has("glint") &&
            reward.get("glint").getAsBoolean();
        // An amount below 1 becomes 1; the count is later capped by the stack's method_7914.
        int count = reward.has("amount") ?
            Math.max(1, reward.get("amount").getAsInt()) : 1;
        // Bare ids get the minecraft namespace; an id that method_12829 rejects yields
        // class_1799.field_8037.
        class_2960 id = class_2960.method_12829(
            itemId.contains(":") ?
                itemId : "minecraft:" + itemId
        );
        if (id == null) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_17966(id)
            .orElseGet(() -> {
                warnOnce(
                    "item:" + itemId,
                    "Unknown gacha item {}; using the vanilla barrier fallback",
                    itemId
                );
                return class_1802.field_8077;
            });
        class_310 client = class_310.method_1551();
        class_1799 fallback = new class_1799(item);
        fallback.method_7939(Math.min(count, fallback.method_7914()));
        class_9280 desiredCmd = customModelData(modelData);
        class_2960 requestedModel = itemModel.isBlank() ? null : class_2960.method_12829(itemModel);
        class_2960 usableModel = requestedModel != null &&
            isUsableModel(client, requestedModel) ?
            requestedModel : null;
        if (requestedModel != null && usableModel == null) {
            warnOnce(
                "model:" + requestedModel,
                "Gacha model {} is unavailable in the active resource packs; using the vanilla {} model",
                requestedModel,
                id
            );
        }
        // When the requested model is rejected, its custom model data is dropped too, so both the
        // inventory match and the built stack fall back to the item's own model.
        if (requestedModel != null && usableModel == null) {
            desiredCmd = null;
        }
        class_2960 fallbackModel = fallback.method_58694(
            class_9334.field_54199
        );
        class_2960 resolvedModel =
            usableModel != null ? usableModel : fallbackModel;
        // The identity of the object method_65746 returns for the resolved model is part of the
        // key, so a different object for that model leads to a fresh stack rather than a cached
        // one.
        int bakedRevision = resolvedModel == null ? 0 :
            System.identityHashCode(
                client.method_1554()
                    .method_65746(resolvedModel)
            );
        // NUL separators keep field boundaries distinct, e.g. name ab with model c differs from
        // name a with model bc.
        String key = lastRunId + '\0' + renderSlot + '\0' +
            itemId + '\0' + name + '\0' + modelData +
            '\0' + itemModel + '\0' + count + '\0' + glint +
            '\0' + bakedRevision;
        class_1799 cached = STACK_CACHE.get(key);
        if (cached != null) return cached;
        // Runs only when a player exists; slots are scanned from the highest index down, so the
        // highest matching slot wins.
        if (client.field_1724 != null) {
            var inv = client.field_1724.method_31548();
            for (int slot = inv.method_5439() - 1;
                 slot >= 0;
                 slot--) {
                class_1799 candidate = inv.method_5438(slot);
                if (candidate.method_7960() ||
                    candidate.method_7909() != item) continue;
                String candidateName = normalize(
                    candidate.method_7964().getString()
                );
                // A candidate needs the same item, the same normalized name unless the reward has
                // none, custom model data equal to desiredCmd (two nulls count as equal), and the
                // expected model component.
                if ((name.isEmpty() || candidateName.equals(name)) &&
                    Objects.equals(
                        candidate.method_58694(
                            class_9334.field_49637
                        ),
                        desiredCmd
                    )) {
                    class_2960 expectedModel = requestedModel != null ?
                        usableModel : fallbackModel;
                    if (expectedModel != null && Objects.equals(
                        candidate.method_58694(class_9334.field_54199),
                        expectedModel
                    )) {
                        // The method_46651 result with the capped count is cached, so later frames
                        // reuse it until the key changes.
                        class_1799 share = candidate.method_46651(
                            Math.min(count, candidate.method_7914())
                        );
                        STACK_CACHE.put(key, share);
                        return share;
                    }
                }
            }
        }
        // No inventory match: the new stack gets only the components that were requested and
        // accepted.
        if (desiredCmd != null) fallback.method_57379(
            class_9334.field_49637,
            desiredCmd
        );
        if (usableModel != null) fallback.method_57379(
            class_9334.field_54199,
            usableModel
        );
        if (glint) fallback.method_57379(
            class_9334.field_49641,
            true
        );
        STACK_CACHE.put(key, fallback);
        return fallback;
    }

    /**
     * Parses the text as one float in the first list of a class_9280; blank text gives null, and
     * unparsable text gives null with one warning per distinct string.
     */
    private static class_9280 customModelData(
        String raw
    ) {
        if (raw.isBlank()) return null;
        try {
            return new class_9280(
                List.of(Float.parseFloat(raw)),
                List.of(),
                List.of(),
                List.of()
            );
        } catch (NumberFormatException ignored) {
            warnOnce(
                "cmd:" + raw,
                "Ignored invalid custom model data {}",
                raw
            );
            return null;
        }
    }

    /**
     * A model counts as usable unless method_65746 returns a class_10447 for it.
     */
    private static boolean isUsableModel(
        class_310 client,
        class_2960 model
    ) {
        return !(client.method_1554().method_65746(
            model
        ) instanceof class_10447);
    }

    private static void warnOnce(
        String key, String message, Object... args
    ) {
        if (WARNED_KEYS.add(key)) {
            LOGGER.warn(message, args);
        }
    }

    private static void drawStack(
        class_332 g,
        class_1799 stack,
        float cx,
        float cy,
        float size,
        float rotation
    ) {
        // Stacks for which method_7960 is true are not drawn.
        if (stack.method_7960()) return;
        // The item is drawn 16 units wide at (-8, -8), so after translate, rotate and scale its
        // centre lands on (cx, cy) and it spans size pixels; push and pop keep the transform
        // local.
        float scale = size / 16F;
        var pose = g.method_51448();
        pose.pushMatrix();
        pose.translate(cx, cy);
        if (rotation != 0F) pose.rotate(rotation);
        pose.scale(scale, scale);
        g.method_51427(stack, -8, -8);
        pose.popMatrix();
    }

    private static JsonObject object(
        JsonObject root, String key
    ) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonObject() ?
            e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(
        JsonObject root, String key
    ) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonArray() ?
            e.getAsJsonArray() : new JsonArray();
    }

    /**
     * Any JSON primitive is read as text, so numbers and booleans also work; JSON null, objects
     * and arrays give the fallback.
     */
    private static String string(
        JsonObject root, String key, String fallback
    ) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonPrimitive() ?
            e.getAsString() : fallback;
    }

    /**
     * Keeps lowercase ASCII letters, digits and a few accented letters, e.g. Gold Sword! becomes
     * goldsword, so reward names compare with inventory display names despite case or punctuation.
     */
    private static String normalize(String value) {
        return value
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9áéíóúüñ]", "");
    }

    private static float clamp(
        float value, float min, float max
    ) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clears run tracking and the stack cache; lastMusicStartedAt and WARNED_KEYS are kept.
     */
    private static void reset() {
        lastRunId = "";
        lastView = "";
        lastRevealIndex = -1;
        viewStartedAt = 0L;
        STACK_CACHE.clear();
    }
}
