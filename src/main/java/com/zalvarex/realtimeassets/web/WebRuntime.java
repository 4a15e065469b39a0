package com.zalvarex.realtimeassets.web;

import com.zalvarex.realtimeassets.model.Anchor;
import com.zalvarex.realtimeassets.model.SoundSpec;
import com.zalvarex.realtimeassets.net.ControlChannel;
import com.zalvarex.realtimeassets.net.SecurityPolicy;
import com.zalvarex.realtimeassets.render.GachaItemRenderer;
import com.zalvarex.realtimeassets.sound.SoundPlayer;
import com.zalvarex.realtimeassets.web.model.WebOverlaySpec;
import com.zalvarex.realtimeassets.web.screen.WebInteractionScreen;
import com.zalvarex.realtimeassets.web.screen.WebPageScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.dimaskama.mcef.api.MCEFApi;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton: the private constructor and INSTANCE mean that every overlay, gacha phase and cursor
 * flag below is shared by the whole client process.
 */
@Environment(EnvType.CLIENT)
public final class WebRuntime {
    public static final WebRuntime INSTANCE = new WebRuntime();

    private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5/Web");
    /**
     * Engine lifecycle. It moves from NOT_STARTED to INITIALIZING once, then to READY or FAILED in
     * the completion callback; nothing ever moves it back, so a FAILED engine stays failed and
     * renderHud keeps showing the error label.
     */
    @Environment(EnvType.CLIENT)
    private enum Status { NOT_STARTED, INITIALIZING, READY, FAILED }

    /**
     * Overlay id to entry. LinkedHashMap keeps insertion order for expiry scans, and put on an
     * existing id keeps that id's original position; z order is applied separately when
     * bootstrapping the surface and when hit testing clicks.
     */
    private final Map<String, Entry> overlays = new LinkedHashMap<>();
    /**
     * Handed to every WebHudSurface this class builds, so a rebuilt surface reuses the same bridge
     * object.
     */
    private final WebBridge bridge = new WebBridge();

    /**
     * Volatile because it is written inside synchronized initializeAsync and the posted callback,
     * but read without a lock by tick, renderHud and statusText.
     */
    private volatile Status status = Status.NOT_STARTED;
    /**
     * Kept after start so initializationLabel can read the stage and percentage while the engine
     * is still loading.
     */
    private MCEFApi.Initialization initialization;
    /**
     * Shared by openPage, which chains page screens onto it; api below is only set once this
     * future has completed successfully.
     */
    private CompletableFuture<MCEFApi> apiFuture;
    private MCEFApi api;
    /**
     * Built lazily by ensureHudSurface only when api is set and at least one overlay exists;
     * clear, closeHudIfUnused and restartHudSurface close it and set it back to null.
     */
    private WebHudSurface hudSurface;
    /**
     * wasInWorld and windowWasFocused hold the previous tick's values for edge detection;
     * interactionRequested defers opening the interaction screen until tick sees a ready surface,
     * a focused window and no open screen; cursorRelockPending defers grabbing the cursor until
     * focus comes back.
     */
    private boolean wasInWorld, interactionRequested, windowWasFocused, cursorRelockPending;
    /**
     * A value of 0 means disarmed for the duel-test timers; a telemetry next-update time of 0
     * means the next tick refreshes at once.
     */
    private long telemetryDeadlineMillis, nextTelemetryUpdateMillis, duelTestActivateAtMillis, duelTestDeactivateAtMillis;
    private String timedDuelTestId = "", pendingDuelTestSound = "";
    private List<String> pendingDuelTestIds = List.of();
    /**
     * Debounce keys of the form id + NUL + action (or + reveal index). A native click records its
     * key so the page's own event for the same click, arriving within 1000 ms, is not dispatched a
     * second time.
     */
    private String lastNativeAction = "", lastSequenceAdvance = "";
    private long lastNativeActionMillis, lastSequenceAdvanceMillis;
    /**
     * Gacha state. A phase revision of -1 means no revision has been accepted yet, so any incoming
     * revision of 0 or more passes; the in-flight flag and gate time stop a second pull until the
     * first resolves and 1200 ms have passed.
     */
    private GachaPhase gachaPhase = GachaPhase.CLOSED;
    private String gachaRunId = "";
    private long gachaPhaseRevision = -1L;
    private boolean gachaCursorHidden;
    private boolean gachaActionInFlight;
    private long gachaActionGateMillis;
    private WebRuntime() {}

    /**
     * The NOT_STARTED check under synchronized makes this one-shot: tick, openPage and any later
     * call return without starting a second initialization.
     */
    public synchronized void initializeAsync() {
        if (status != Status.NOT_STARTED) return;
        status = Status.INITIALIZING;
        initialization = MCEFApi.initialize();
        apiFuture = initialization.getFuture();
        // whenComplete runs on whichever thread completes the future, so the result is re-posted
        // through execute and status, api and surface creation all happen on the client's task
        // queue.
        apiFuture.whenComplete((readyApi, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                status = Status.FAILED;
                LOGGER.error("Could not initialize the embedded web engine", throwable);
                return;
            }
            api = readyApi;
            status = Status.READY;
            // Overlays shown while the engine was loading were only stored; building the surface
            // here delivers them all as the bootstrap array.
            if (!overlays.isEmpty()) ensureHudSurface();
        }));
    }

    /**
     * Per-frame driver. The order matters: focus edges are handled first, then world exit and
     * cursor restore, then expiry and timed patches, and only then the surface sizing and the
     * deferred entry into interaction mode.
     */
    public void tick(boolean inWorld) {
        if (status == Status.NOT_STARTED) initializeAsync();
        class_310 client = class_310.method_1551();
        boolean windowFocused = client.method_1569();
        // Losing focus while in a world with no screen open marks the cursor for re-grabbing once
        // focus returns, in restoreCursorWhenPossible.
        if (windowWasFocused && !windowFocused && inWorld && client.field_1755 == null) cursorRelockPending = true;
        // Only on a focus change: the browser gets focus only while the interaction screen is open
        // and gacha input is allowed, and the cursor is shown again when focus is lost during a
        // cinematic.
        if (windowFocused != windowWasFocused && hudSurface != null) {
            boolean interactionScreen = client.field_1755 instanceof WebInteractionScreen;
            hudSurface.setFocus(windowFocused && interactionScreen && acceptsGachaWebInput());
            applyGachaCursorPolicy(windowFocused && interactionScreen);
        }
        windowWasFocused = windowFocused;
        // Leaving the world wipes every overlay and the surface; the pending relock is cleared
        // because there is no world left to lock the cursor into.
        if (wasInWorld && !inWorld) {
            clear();
            cursorRelockPending = false;
        }
        wasInWorld = inWorld;
        restoreCursorWhenPossible(inWorld);
        long now = System.currentTimeMillis();
        // Expired ids are collected into a list first because remove edits the map, which would
        // break a stream still iterating over it. With a 5000 ms ttl shown at 1000,
        // expiresAtMillis is 6000 and the tick at 6000 or later removes it; a ttl of 0 or less
        // stores 0 and never expires.
        List<String> expired = overlays.values().stream().filter(entry -> entry.expiresAtMillis > 0 && now >= entry.expiresAtMillis)
                .map(entry -> entry.spec.id()).toList();
        expired.forEach(this::remove);
        updateTelemetryPreview(now);
        activateDuelTest(now);
        deactivateTimedDuelTest(now);

        if (status == Status.READY && !overlays.isEmpty()) {
            ensureHudSurface();
            hudSurface.tick();
            // Resized every frame to the pair method_4486/method_4502 returns, the same pair
            // handleHudClick treats as GUI size, so a window resize reaches the page without an
            // explicit event.
            hudSurface.resize(client.method_22683().method_4486(), client.method_22683().method_4502());
            // While the interaction screen is open, browser focus is re-evaluated every frame
            // because the gacha phase or the input bridge readiness may have changed since the
            // last tick.
            if (client.field_1755 instanceof WebInteractionScreen) hudSurface.setFocus(windowFocused && acceptsGachaWebInput());
            // An active gacha phase opens the interaction screen even with no explicit request,
            // but only when the surface is ready, the window is focused and no other screen is
            // open.
            if ((interactionRequested || gachaPhase.active()) && hudSurface.isReady() && windowFocused && client.field_1755 == null) enterInteractionMode();
        }
    }

    /**
     * The surface draws first; only if it did not render or is not ready yet does a status box
     * appear, and only when there is at least one overlay to wait for.
     */
    public void renderHud(class_332 context) {
        if (hudSurface != null) {
            hudSurface.resize(context.method_51421(), context.method_51443());
            if (hudSurface.render(context) && hudSurface.isReady()) return;
        }
        if (overlays.isEmpty()) return;
        String label = switch (status) {
            case READY -> hudSurface == null ? "Preparando superficie web..." : "Cargando contenido del HUD web...";
            case FAILED -> "Motor web no disponible";
            default -> initializationLabel();
        };
        // The box is 260 wide or the window width minus 16, whichever is smaller: a 200-wide
        // window gives 184, drawn from x 8 to 192 and y 8 to 34.
        int width = Math.min(260, context.method_51421() - 16);
        context.method_25294(8, 8, 8 + width, 34, 0xD0070B18);
        context.method_25303(class_310.method_1551().field_1772, label, 16, 17,
                status == Status.FAILED ? 0xFFFF6B7A : 0xFF8FE9FF);
    }

    /**
     * Normalizing first means every check below sees the normalized id, template and URL rather
     * than the raw input.
     */
    public void show(WebOverlaySpec rawSpec) {
        WebOverlaySpec spec = rawSpec.normalized();
        // This id is never displayed: showing it only removes any entry already stored under it.
        if ("server-player-hud".equals(spec.id())) {
            remove(spec.id());
            return;
        }
        // A blank module URL skips the check; otherwise a URL SecurityPolicy refuses throws before
        // any state changes, so the registry keeps its previous content.
        if (!spec.moduleUrl().isBlank() && !SecurityPolicy.isAllowedWebUrl(spec.moduleUrl())) {
            throw new IllegalArgumentException("Blocked web module URL: " + spec.moduleUrl());
        }
        // Gacha specs must pass acceptGachaTransition; a rejected one is dropped silently and the
        // previously stored gacha overlay stays as it was.
        if ("gacha-experience".equals(spec.template()) && !acceptGachaTransition(spec)) return;
        long expiresAt = spec.ttlMs() <= 0 ? 0 : System.currentTimeMillis() + spec.ttlMs();
        // The stored revision restarts at 0, so after a re-show any patch with revision 0 or
        // higher is accepted again.
        overlays.put(spec.id(), new Entry(spec, expiresAt, 0));
        if (status == Status.READY) {
            // A surface created by ensureHudSurface here already got this spec in its bootstrap
            // array, so the create message is sent only to a surface that existed before, avoiding
            // a duplicate create.
            boolean surfaceAlreadyExisted = hudSurface != null;
            ensureHudSurface();
            if (surfaceAlreadyExisted) hudSurface.send(createMessage(spec));
        }
        // Returns at once for non-gacha templates; for a gacha spec it moves the phase and
        // refreshes focus and cursor.
        syncGachaScreenState(spec);
    }

    public WebOverlaySpec overlaySpec(String id) {
        Entry entry = overlays.get(id);
        return entry == null ? null : entry.spec;
    }

    /**
     * Lookup priority is the "gacha-main" entry, then "gacha-preview", then any gacha-experience
     * overlay with the highest z; it is null when none is stored.
     */
    public WebOverlaySpec gachaOverlaySpec() {
        Entry server = overlays.get("gacha-main");
        if (server != null && "gacha-experience".equals(server.spec.template())) return server.spec;
        Entry preview = overlays.get("gacha-preview");
        if (preview != null && "gacha-experience".equals(preview.spec.template())) return preview.spec;
        return overlays.values().stream().map(Entry::spec)
                .filter(spec -> "gacha-experience".equals(spec.template()))
                .max(Comparator.comparingInt(WebOverlaySpec::z)).orElse(null);
    }

    /**
     * The spec is captured before the phase changes. Setting CLOSING first makes a second call
     * return early and makes dispatchWebAction refuse any pull while closing.
     */
    public void dismissActiveGacha() {
        WebOverlaySpec spec = gachaOverlaySpec();
        if (!isGachaSessionOpen() || gachaPhase == GachaPhase.CLOSING) return;
        gachaPhase = GachaPhase.CLOSING;
        applyGachaCursorPolicy(false);
        if (spec != null) {
            // dispatchWebAction itself removes the gacha overlay after a "close" action; the
            // remove below only runs if a gacha overlay still remains, and remove is a no-op for
            // an id already gone.
            dispatchWebAction(spec.id(), "close", gachaEventPayload(spec.state()));
            if (gachaOverlaySpec() != null) remove(spec.id());
        } else {
            // Without any stored gacha overlay there is nothing to remove, so the lifecycle reset
            // and screen exit that remove would trigger are done directly.
            resetGachaLifecycle();
            leaveInteractionMode(true);
        }
    }

    /**
     * A revision below the stored one is rejected and an equal one is accepted: with stored
     * revision 5, a patch with revision 4 returns false and one with revision 5 is applied.
     * Unknown ids also return false.
     */
    public boolean patchState(String id, long revision, JsonObject patch) {
        Entry entry = overlays.get(id);
        if (entry == null || revision < entry.revision) return false;
        // Merging into a deep copy leaves the current spec's state object untouched until the new
        // entry replaces it.
        JsonObject merged = entry.spec.state().deepCopy();
        mergePatch(merged, patch);
        WebOverlaySpec current = entry.spec;
        // Rebuilds the spec with every field unchanged except the merged state, and keeps the
        // entry's original expiry time.
        WebOverlaySpec updated = new WebOverlaySpec(current.id(), current.template(), current.moduleUrl(), current.x(), current.y(),
                current.width(), current.height(), current.anchor(), current.opacity(), current.z(), current.interactive(),
                current.ttlMs(), merged).normalized();
        overlays.put(id, new Entry(updated, entry.expiresAtMillis, revision));
        if (hudSurface != null) {
            // The surface receives the raw patch rather than the merged state, so the page is
            // expected to apply the same merge on its side.
            JsonObject message = new JsonObject();
            message.addProperty("type", "state");
            message.addProperty("id", id);
            message.addProperty("revision", revision);
            message.add("patch", patch.deepCopy());
            hudSurface.send(message);
        }
        if ("gacha-experience".equals(updated.template())) syncGachaScreenState(updated);
        return true;
    }

    /**
     * Unknown ids return at once. Removing a gacha overlay also resets the gacha lifecycle and
     * leaves interaction mode with a cursor relock, and the last removal closes the surface
     * through closeHudIfUnused.
     */
    public void remove(String id) {
        Entry removed = overlays.remove(id);
        if (removed == null) return;
        if (hudSurface != null) {
            JsonObject message = new JsonObject();
            message.addProperty("type", "remove");
            message.addProperty("id", id);
            hudSurface.send(message);
        }
        if ("gacha-experience".equals(removed.spec.template())) {
            resetGachaLifecycle();
            leaveInteractionMode(true);
        }
        closeHudIfUnused();
    }

    /**
     * No per-overlay remove messages are sent because the whole surface is closed afterwards; the
     * interaction screen is left without relocking the cursor.
     */
    public void clear() {
        interactionRequested = false;
        overlays.clear();
        resetGachaLifecycle();
        leaveInteractionMode(false);
        if (hudSurface != null) {
            hudSurface.close();
            hudSurface = null;
        }
    }

    public void openRemotePage(String url) {
        openRemotePage(url, new JsonObject());
    }

    /**
     * The URL is checked before the engine is started, so a refused URL throws without side
     * effects.
     */
    public void openRemotePage(String url, JsonObject data) {
        if (!SecurityPolicy.isAllowedWebUrl(url)) throw new IllegalArgumentException("Blocked web page URL: " + url);
        openPage(url, data);
    }

    /**
     * Preview pages come from WebContent and do not go through the SecurityPolicy check that
     * remote pages use.
     */
    public void openPreviewPage(String name) {
        openPage(WebContent.previewPage(name), new JsonObject());
    }

    /**
     * Only a WebPageScreen is closed; any other open screen is left alone.
     */
    public void closePage() {
        class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof WebPageScreen) client.method_1507(null);
    }

    /**
     * For example "engine=ready, overlays=2, " followed by the surface's own debug text, or
     * "surface=none" before it exists.
     */
    public String statusText() {
        String surface = hudSurface == null ? "surface=none" : hudSurface.debugStatus();
        return "engine=" + status.name().toLowerCase() + ", overlays=" + overlays.size() + ", " + surface;
    }

    public void restartHudSurface() {
        // Captured before the surface is closed, because leaveInteractionMode below closes the
        // interaction screen and the check would then always be false.
        boolean resumeInteraction = requiresGachaInteraction()
                || class_310.method_1551().field_1755 instanceof WebInteractionScreen;
        if (hudSurface != null) {
            leaveInteractionMode(false);
            hudSurface.close();
            hudSurface = null;
        }
        // The rebuilt surface gets every stored overlay again through its bootstrap array.
        if (status == Status.READY && !overlays.isEmpty()) ensureHudSurface();
        if (resumeInteraction) {
            class_310 client = class_310.method_1551();
            // With an active gacha phase, a focused window and a surface, the screen reopens at
            // once; otherwise tick opens it later once the surface reports ready.
            if (gachaPhase.active() && client.method_1569() && hudSurface != null) enterInteractionMode();
            else requestInteractionMode();
        }
    }

    /**
     * An unfocused window only records a request. A missing surface is built if the engine is
     * ready; if there is still none, the player is told in chat and the request is dropped.
     */
    public void enterInteractionMode() {
        class_310 client = class_310.method_1551();
        if (!client.method_1569()) {
            interactionRequested = true;
            return;
        }
        if (hudSurface == null && status == Status.READY && !overlays.isEmpty()) ensureHudSurface();
        if (hudSurface == null) {
            if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470("No hay componentes web interactivos."), false);
            interactionRequested = false;
            return;
        }
        interactionRequested = false;
        cursorRelockPending = false;
        // The screen is opened only if it is not already open, so repeated calls do not stack new
        // screens.
        if (!(client.field_1755 instanceof WebInteractionScreen)) client.method_1507(new WebInteractionScreen(hudSurface));
        // Browser focus follows acceptsGachaWebInput, so during a cinematic, sequence or results
        // phase the screen is open but the page does not receive input.
        hudSurface.setFocus(acceptsGachaWebInput());
        applyGachaCursorPolicy(true);
    }

    /**
     * Deactivation is ignored while any gacha overlay exists, so the gacha keeps its screen;
     * activation is ignored while any other screen is open.
     */
    public void setInteractionMode(boolean active) {
        if (!active) {
            if (gachaOverlaySpec() == null) leaveInteractionMode(true);
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1755 != null) return;
        enterInteractionMode();
    }

    public void requestInteractionMode() {
        interactionRequested = true;
    }

    /**
     * clear removes everything first, including a gacha session and the surface, then shows four
     * demo overlays at z 100 to 130 of which only the mission and squad panels are interactive.
     */
    public void showPreviewHud() {
        clear();
        show(preview("preview-mission", "mission-card", 20, 22, 360, 166, Anchor.TOP_LEFT, 100,
                json("title", "Operación Eclipse", "subtitle", "Infiltra el núcleo sin activar la alarma", "progress", 68, "time", "04:28", "tag", "MISIÓN ACTIVA"), true));
        show(preview("preview-combat", "combat-meter", 22, 22, 310, 150, Anchor.BOTTOM_LEFT, 110,
                json("health", 82, "shield", 46, "combo", 7, "weapon", "VANTA-9"), false));
        show(preview("preview-alert", "live-notification", 22, 22, 360, 116, Anchor.TOP_RIGHT, 120,
                json("eyebrow", "EVENTO DINÁMICO", "title", "Tormenta cuántica detectada", "detail", "+35% energía durante 90 segundos"), false));
        show(preview("preview-squad", "squad-panel", 22, 22, 330, 172, Anchor.BOTTOM_RIGHT, 130,
                json("online", 4, "channel", "ESCUADRÓN ALFA"), true));
    }

    /**
     * The previous preview is removed first, which also resets the gacha lifecycle, so the new
     * preview starts from CLOSED; null means "banner" and "clear" only removes.
     */
    public void showGachaPreview(String scenario) {
        remove("gacha-preview");
        String mode = scenario == null ? "banner" : scenario.toLowerCase(Locale.ROOT);
        if ("clear".equals(mode)) return;
        JsonObject state = json(
                "view", "banner",
                "rarity", "SS",
                "bannerId", "eclipse-eterno",
                "title", "Eclipse del Firmamento",
                "balance", 12480,
                "currency", "Protogemas",
                "currencySymbol", "✦",
                "singleCost", 160,
                "multiCost", 1_600,
                "multiAmount", 10,
                "canSingle", true,
                "canMulti", true,
                "ssPity", 74, "ssMax", 90, "ssRemaining", 16,
                "sPity", 7, "sMax", 10, "sRemaining", 3,
                "ssRate", "0.60",
                "guaranteed", false,
                "totalPulls", 186,
                "bannerTitle", "Eclipse del Firmamento");
        JsonArray description = new JsonArray();
        description.add("Durante un instante");
        description.add("todas las estrellas miran hacia ti");
        state.add("description", description);
        state.add("featured", json("name", "Espada del Eclipse", "material", "NETHERITE_SWORD"));
        JsonArray results = new JsonArray();
        results.add(gachaReward("Espada del Eclipse", "NETHERITE_SWORD", 1, "SS"));
        results.add(gachaReward("Catalizador Astral", "AMETHYST_SHARD", 1, "S"));
        results.add(gachaReward("Fragmento Celeste", "DIAMOND", 3, "A"));
        results.add(gachaReward("Polvo estelar", "GLOWSTONE_DUST", 8, "B"));
        results.add(gachaReward("Sello violeta", "ECHO_SHARD", 1, "S"));
        results.add(gachaReward("Cristal azur", "PRISMARINE_CRYSTALS", 4, "A"));
        results.add(gachaReward("Mineral refinado", "IRON_INGOT", 6, "B"));
        results.add(gachaReward("Memoria antigua", "BOOK", 2, "A"));
        results.add(gachaReward("Esencia lunar", "GHAST_TEAR", 1, "S"));
        results.add(gachaReward("Moneda del destino", "GOLD_NUGGET", 12, "B"));
        state.add("results", results);
        // Only the banner and sequence modes are interactive. Any other unknown mode becomes a
        // cinematic whose rarity is the mode upper-cased, so "s" gives rarity "S" and an unlisted
        // value falls to the default label.
        boolean interactive = "banner".equals(mode) || "sequence".equals(mode);
        if ("results".equals(mode)) state.addProperty("view", "results");
        else if ("sequence".equals(mode)) {
            state.addProperty("view", "sequence");
            state.addProperty("revealIndex", 0);
        } else if (!interactive) {
            String rarity = mode.toUpperCase(Locale.ROOT);
            state.addProperty("view", "cinematic");
            state.addProperty("rarity", rarity);
            state.addProperty("cinematicLabel", switch (rarity) {
                case "SS" -> "ECLIPSE DORADO · DESTINO LEGENDARIO";
                case "S" -> "GRIETA VIOLETA · RESONANCIA ÉPICA";
                case "A" -> "CONSTELACIÓN AZUR · RECOMPENSA RARA";
                default -> "COMETA ARGÉNTEO · DESEO COMPLETADO";
            });
        }
        // Shown through show, so it passes acceptGachaTransition like a server overlay; without
        // runId the run becomes "legacy:gacha-preview" and without phaseRevision the revision is
        // the phase rank.
        show(preview("gacha-preview", "gacha-experience", 0, 0, 1_040, 600, Anchor.CENTER, 1_500, state, interactive));
        if (interactive) requestInteractionMode();
    }

    private JsonObject gachaReward(String name, String material, int amount, String rarity) {
        return json("name", name, "material", material, "amount", amount, "rarity", rarity);
    }

    /**
     * The 268,000 ms deadline is 4 minutes 28 seconds, matching the "04:28" in the initial state;
     * a next-update time of 0 makes the next tick patch at once.
     */
    public void showTelemetryPreview() {
        telemetryDeadlineMillis = System.currentTimeMillis() + 268_000L;
        nextTelemetryUpdateMillis = 0L;
        show(preview("preview-telemetry", "telemetry-panel", 24, 24, 292, 386, Anchor.TOP_LEFT, 180,
                json("eyebrow", "TELEMETRÍA EN VIVO", "title", "Operación Eclipse", "time", "04:28",
                        "alert", 12, "reward", "4,800 XP", "stealth", 91, "integrity", 82, "sync", 74), true));
    }

    /**
     * Not interactive and with ttl 0, so it stays until removed or until the world is left.
     */
    public void showDataCardPreview() {
        JsonObject state = json("eyebrow", "VARIABLES PERSONALIZADAS", "title", "Estado del jugador",
                "subtitle", "Datos arbitrarios hidratados desde JSON", "progress", 72,
                "footerLeft", "SESIÓN #A-204", "footerRight", "SINCRONIZADO");
        JsonArray items = new JsonArray();
        items.add(dataItem("Jugador", "Kestrel", "#78efff"));
        items.add(dataItem("Créditos", "12,540", "#76f5c7"));
        items.add(dataItem("Región", "EU-WEST", "#c2b4ff"));
        items.add(dataItem("Rango", "Ascendente", "#ff8acb"));
        state.add("items", items);
        show(preview("preview-data", "data-card", 24, 24, 340, 250, Anchor.TOP_LEFT, 170, state, false));
    }

    /**
     * Every overlay is created with active false and armDuelTest patches active true 350 ms later.
     * "2v2", "dead" and "2v2dead" give a duo roster, "dead" variants mark the teammate dead, and
     * any unmatched mode gives a 1v1 roster.
     */
    public void showDuelTest(String scenario) {
        clearDuelTest();
        String mode = scenario == null ? "1v1" : scenario.toLowerCase(Locale.ROOT);
        boolean duo = mode.equals("2v2") || mode.equals("dead") || mode.equals("2v2dead");
        // The name read here is used both for the intro card and, in the result modes, for the
        // result card.
        String player = class_310.method_1551().method_1548().method_1676();
        String avatar = "https://render.crafty.gg/2d/head/" + player;
        JsonObject intro = json("active", false, "playerName", player, "avatar", avatar, "elo", 1847, "rank", "DIAMANTE", "wins", 128, "winRate", 68.4, "subtitle", duo ? "DÚOS · NETHERITE" : "RANKED · NETHERITE");
        if (mode.equals("queue")) {
            JsonObject queue = json("active", false, "mode", "2 VS 2", "range", 250, "progress", "2 / 4", "time", "00:18", "allowCommands", true);
            // Binds the queue_cancel action, which builtinClickActions maps to a click area, to a
            // chat command run by executeBoundCommand.
            JsonObject commands = new JsonObject(); commands.addProperty("queue_cancel", "/duel leave"); queue.add("commandActions", commands);
            show(preview("duel-test-queue", "duels-queue-search", 0, 34, 540, 150, Anchor.TOP_CENTER, 240, queue, true));
            armDuelTest(List.of("duel-test-queue"));
            return;
        }
        if (mode.equals("invite")) {
            JsonObject invite = json("active", false, "token", System.currentTimeMillis(), "searcher", "NovaBlade", "avatar", "https://render.crafty.gg/2d/head/NovaBlade", "mode", "1 VS 1", "kit", "CURRENT", "allowCommands", true);
            JsonObject commands = new JsonObject(); commands.addProperty("queue_join", "/duel joinqueue 1v1 CURRENT - webtest"); invite.add("commandActions", commands);
            JsonArray clickActions = new JsonArray();
            clickActions.add(json("action", "queue_join", "x", 270, "y", 22, "width", 70, "height", 66));
            clickActions.add(json("action", "queue_dismiss", "x", 338, "y", 22, "width", 40, "height", 66));
            invite.add("clickActions", clickActions);
            show(preview("duel-test-invite", "duels-queue-invite", 22, 22, 380, 108, Anchor.BOTTOM_RIGHT, 245, invite, true));
            // The invite turns itself off 3350 ms after showing, that is 3000 ms after the 350 ms
            // activation delay.
            timedDuelTestId = "duel-test-invite"; pendingDuelTestSound = "default:duels_notification"; duelTestDeactivateAtMillis = System.currentTimeMillis() + 3_350L;
            armDuelTest(List.of("duel-test-invite"));
            return;
        }
        if (mode.equals("win") || mode.equals("lose") || mode.equals("loss") || mode.equals("draw")) {
            // "lose" is stored as "loss". A win gives elo 1869 and delta 22, a loss 1829 and -18,
            // and a draw 1829 and 0.
            String outcome = mode.equals("lose") ? "loss" : mode;
            JsonObject result = json("active", false, "outcome", outcome, "playerName", player, "avatar", avatar, "elo", outcome.equals("win") ? 1869 : 1829, "eloDelta", outcome.equals("win") ? 22 : (outcome.equals("loss") ? -18 : 0), "damage", 37.8, "kills", outcome.equals("win") ? 2 : 0, "duration", "04:27", "kicker", "DUELS // RANKED NETHERITE");
            show(preview("duel-test-result", "duels-result", 0, 0, 640, 320, Anchor.CENTER, 250, result, false));
            pendingDuelTestSound = "default:duels_result"; armDuelTest(List.of("duel-test-result"));
            return;
        }
        JsonArray entries = new JsonArray();
        if (duo) {
            boolean teammateDead = mode.equals("dead") || mode.equals("2v2dead");
            JsonObject ally = duelFighter("ally", "LunaVex", "COMPAÑERO", "ally", teammateDead ? 0 : 88, teammateDead ? 28.4 : 6.2, teammateDead ? 71 : 16);
            if (teammateDead) ally.addProperty("alive", false);
            if (teammateDead) pendingDuelTestSound = "default:duels_teammate_death";
            entries.add(ally);
            entries.add(duelFighter("enemy-1", "NetherWolf", "RIVAL 01", "enemy", 63, 18.4, 46));
            entries.add(duelFighter("enemy-2", "VoidRaven", "RIVAL 02", "enemy", 41, 27.9, 70));
        } else entries.add(duelFighter("enemy", "NetherWolf", "RIVAL", "enemy", 72, 14.6, 37));
        JsonObject roster = json("active", false, "title", "ENFRENTAMIENTO", "mode", duo ? "2 VS 2" : "1 VS 1");
        roster.add("entries", entries);
        show(preview("duel-test-roster", "duels-roster-v2", 22, 0, 342, duo ? 420 : 230, Anchor.CENTER_LEFT, 220, roster, false));
        show(preview("duel-test-intro", "duels-intro-v2", 0, 28, 760, 170, Anchor.TOP_CENTER, 230, intro, false));
        // The teammate-death sound chosen above takes precedence; otherwise the generic overlay
        // sound plays on activation.
        if (pendingDuelTestSound.isBlank()) pendingDuelTestSound = "default:duels_game_overlay";
        armDuelTest(List.of("duel-test-roster", "duel-test-intro"));
    }

    /**
     * Timers and pending sound are disarmed first so a pending activation cannot patch or play
     * after the overlays are gone.
     */
    public void clearDuelTest() {
        pendingDuelTestIds = List.of();
        duelTestActivateAtMillis = 0L;
        duelTestDeactivateAtMillis = 0L; timedDuelTestId = ""; pendingDuelTestSound = "";
        remove("duel-test-roster");
        remove("duel-test-intro");
        remove("duel-test-result");
        remove("duel-test-queue");
        remove("duel-test-invite");
    }

    /**
     * The current time is the revision, so each call is newer than the previous one and passes
     * patchState. Ranges: health 48 to 96, shield 20 to 89, combo 1 to 12, progress 25 to 98,
     * alert 8 to 28, stealth 78 to 97, integrity 65 to 95, sync 60 to 97. Patches for overlays
     * that are not shown return false silently.
     */
    public void animatePreviewData() {
        long revision = System.currentTimeMillis();
        JsonObject combat = new JsonObject();
        combat.addProperty("health", 48 + (int) (revision % 49));
        combat.addProperty("shield", 20 + (int) ((revision / 3) % 70));
        combat.addProperty("combo", 1 + (int) ((revision / 7) % 12));
        patchState("preview-combat", revision, combat);

        JsonObject mission = new JsonObject();
        mission.addProperty("progress", 25 + (int) ((revision / 5) % 74));
        // Minutes are taken modulo 10, so the clock shows 00:00 to 09:59.
        mission.addProperty("time", String.format("%02d:%02d", (revision / 60_000) % 10, (revision / 1_000) % 60));
        patchState("preview-mission", revision, mission);

        JsonObject telemetry = new JsonObject();
        telemetry.addProperty("alert", 8 + (int) ((revision / 11) % 21));
        telemetry.addProperty("stealth", 78 + (int) ((revision / 17) % 20));
        telemetry.addProperty("integrity", 65 + (int) ((revision / 23) % 31));
        telemetry.addProperty("sync", 60 + (int) ((revision / 29) % 38));
        patchState("preview-telemetry", revision, telemetry);
    }

    /**
     * Runs at most once a second. The countdown rounds up: with 1500 ms left, (1500 + 999) / 1000
     * is 2 and the time shows "00:02"; once the deadline passes it restarts at 268 seconds.
     * Integrity steps every 2500 ms through 78 to 86.
     */
    private void updateTelemetryPreview(long now) {
        if (!overlays.containsKey("preview-telemetry") || now < nextTelemetryUpdateMillis) return;
        if (telemetryDeadlineMillis <= now) telemetryDeadlineMillis = now + 268_000L;
        long remainingSeconds = Math.max(0L, (telemetryDeadlineMillis - now + 999L) / 1_000L);
        JsonObject patch = new JsonObject();
        patch.addProperty("time", String.format("%02d:%02d", remainingSeconds / 60L, remainingSeconds % 60L));
        patch.addProperty("integrity", 78 + (int) ((now / 2_500L) % 9L));
        patchState("preview-telemetry", now, patch);
        nextTelemetryUpdateMillis = now + 1_000L;
    }

    private void armDuelTest(List<String> ids) {
        // Copied so later changes to the caller's list cannot alter which overlays get activated.
        pendingDuelTestIds = List.copyOf(ids);
        duelTestActivateAtMillis = System.currentTimeMillis() + 350L;
    }

    /**
     * Activation fires once: the pending ids, sound and time are cleared after the patches are
     * sent. The same patch object is reused for each id because patchState copies it both into the
     * merged state and the message.
     */
    private void activateDuelTest(long now) {
        if (duelTestActivateAtMillis == 0L || now < duelTestActivateAtMillis) return;
        JsonObject patch = json("active", true);
        for (String id : pendingDuelTestIds) patchState(id, now, patch);
        if (!pendingDuelTestSound.isBlank()) { SoundPlayer.play(new SoundSpec(pendingDuelTestSound, 0.85F)); pendingDuelTestSound = ""; }
        pendingDuelTestIds = List.of();
        duelTestActivateAtMillis = 0L;
    }

    /**
     * Needs both an elapsed time and a stored id; afterwards both are cleared so the patch is sent
     * only once.
     */
    private void deactivateTimedDuelTest(long now) {
        if (duelTestDeactivateAtMillis == 0L || now < duelTestDeactivateAtMillis || timedDuelTestId.isBlank()) return;
        patchState(timedDuelTestId, now, json("active", false));
        duelTestDeactivateAtMillis = 0L;
        timedDuelTestId = "";
    }

    /**
     * Starts the engine if needed; the page screen opens only after the future completes, through
     * execute, and a failed future never opens a page.
     */
    private void openPage(String url, JsonObject data) {
        initializeAsync();
        CompletableFuture<MCEFApi> future = apiFuture;
        if (future == null) return;
        future.thenAccept(readyApi -> class_310.method_1551().execute(() ->
                class_310.method_1551().method_1507(new WebPageScreen(readyApi, url, data))));
    }

    /**
     * No-op while a surface exists or the engine is not ready. The bootstrap is sorted by
     * ascending z, so overlays at z 100, 110 and 120 are created in that order.
     */
    private void ensureHudSurface() {
        if (hudSurface != null || api == null) return;
        JsonArray bootstrap = new JsonArray();
        overlays.values().stream().sorted(Comparator.comparingInt(entry -> entry.spec.z()))
                .map(entry -> createMessage(entry.spec)).forEach(bootstrap::add);
        hudSurface = new WebHudSurface(api, bridge, this::onBridgeMessage, bootstrap);
        class_310 client = class_310.method_1551();
        hudSurface.resize(client.method_22683().method_4486(), client.method_22683().method_4502());
    }

    /**
     * Only "event" messages are handled. A missing id or name becomes an empty string, which the
     * checks below reject through the unknown-id or blank-name test.
     */
    private void onBridgeMessage(JsonObject message) {
        if (message == null || !message.has("type") || !message.get("type").isJsonPrimitive()) return;
        String type = message.get("type").getAsString();
        if (!"event".equals(type)) return;
        String id = message.has("id") ? message.get("id").getAsString() : "";
        String name = message.has("name") ? message.get("name").getAsString() : "";
        JsonObject payload = message.has("payload") && message.get("payload").isJsonObject()
                ? message.getAsJsonObject("payload") : new JsonObject();
        // Ids over 128 characters, names over 64, blank names and ids not in the registry are
        // dropped.
        if (id.length() > 128 || name.isBlank() || name.length() > 64 || !overlays.containsKey(id)) return;
        Entry source = overlays.get(id);
        // Gacha "next_reward" goes straight to the sequence advance, which has its own 140 ms
        // debounce, and is not sent anywhere else.
        if (source != null && "gacha-experience".equals(source.spec.template()) && "next_reward".equals(name)) {
            advanceGachaSequence(id, payload);
            return;
        }
        long now = System.currentTimeMillis();
        // Drops the page's echo of a click that handleHudClick or the banner fallback already
        // dispatched within the last second.
        if ((id + "\0" + name).equals(lastNativeAction) && now - lastNativeActionMillis < 1_000L) return;
        dispatchWebAction(id, name, payload);
    }

    /**
     * A pull is refused while one is in flight, before the 1200 ms gate has elapsed, or outside
     * the BANNER phase. An accepted pull is patched to a pull_pending view at the current
     * revision, which patchState accepts because it is equal.
     */
    private void dispatchWebAction(String id, String name, JsonObject payload) {
        Entry source = overlays.get(id);
        boolean gachaPull = source != null && "gacha-experience".equals(source.spec.template())
                && ("pull_single".equals(name) || "pull_multi".equals(name));
        if (gachaPull) {
            long now = System.currentTimeMillis();
            if (gachaActionInFlight || now < gachaActionGateMillis || gachaPhase != GachaPhase.BANNER) return;
            gachaActionInFlight = true;
            gachaActionGateMillis = now + 1_200L;
            JsonObject pending = new JsonObject();
            pending.addProperty("view", "pull_pending");
            pending.addProperty("pendingAction", name);
            patchState(id, overlays.get(id).revision, pending);
            GachaItemRenderer.beginPullAudio();
        }
        boolean commandHandled = executeBoundCommand(id, name);
        // Pulls are never sent over ControlChannel; an event is sent only when no bound command
        // handled the action.
        boolean eventSent = !commandHandled && !gachaPull && ControlChannel.sendWebEvent(id, name, payload);
        // A pull with no bound command is rolled back: the view returns to banner and the JSON
        // null deletes pendingAction through mergePatch. The 1200 ms gate stays set, so another
        // pull must still wait.
        if (gachaPull && !commandHandled) {
            gachaActionInFlight = false;
            JsonObject rollback = new JsonObject();
            rollback.addProperty("view", "banner");
            rollback.add("pendingAction", JsonNull.INSTANCE);
            Entry current = overlays.get(id);
            if (current != null) patchState(id, current.revision, rollback);
        }
        LOGGER.info("Dispatched web action overlay={} action={} command={} pluginMessage={}", id, name, commandHandled, eventSent);
        // Close and open_vanilla end the gacha session by removing its overlay after the action
        // has been dispatched.
        if (source != null && "gacha-experience".equals(source.spec.template())
                && ("close".equals(name) || "open_vanilla".equals(name))) remove(id);
        // Preview overlays echo the action name and a timestamp back into their state so the page
        // can show that the click arrived.
        if (id.startsWith("preview-")) {
            JsonObject patch = new JsonObject();
            patch.addProperty("lastAction", name);
            patch.addProperty("pulse", System.currentTimeMillis());
            patchState(id, System.currentTimeMillis(), patch);
        }
    }

    /**
     * Converts the GUI-space point to the other window size pair, then tests overlays from the
     * highest z down. With GUI size 960x540 and 1920x1080, a click at (100, 50) becomes (200,
     * 100); every size is at least 1 so the division cannot be by zero.
     */
    public boolean handleHudClick(double mouseX, double mouseY) {
        class_310 client = class_310.method_1551();
        int guiWidth = Math.max(1, client.method_22683().method_4486());
        int guiHeight = Math.max(1, client.method_22683().method_4502());
        int screenWidth = Math.max(1, client.method_22683().method_4489());
        int screenHeight = Math.max(1, client.method_22683().method_4506());
        double browserMouseX = mouseX * screenWidth / guiWidth;
        double browserMouseY = mouseY * screenHeight / guiHeight;
        List<Entry> candidates = overlays.values().stream()
                .filter(entry -> entry.spec.interactive())
                .sorted((left, right) -> Integer.compare(right.spec.z(), left.spec.z()))
                .toList();
        for (Entry entry : candidates) {
            WebOverlaySpec spec = entry.spec;
            JsonObject state = spec.state();
            // An overlay whose state has active set to false is skipped; a state without the key
            // counts as active.
            if (state.has("active") && !state.get("active").getAsBoolean()) continue;
            // An interactive gacha overlay consumes any click without hit testing, so lower
            // overlays never receive clicks while it is shown.
            if ("gacha-experience".equals(spec.template())) return true;
            JsonArray clickActions = state.has("clickActions") && state.get("clickActions").isJsonArray()
                    ? state.getAsJsonArray("clickActions") : builtinClickActions(spec.template());
            if (clickActions.isEmpty()) continue;
            int overlayLeft = anchoredLeft(spec, screenWidth);
            int overlayTop = anchoredTop(spec, screenHeight);
            double localX = browserMouseX - overlayLeft;
            double localY = browserMouseY - overlayTop;
            for (JsonElement element : clickActions) {
                if (!element.isJsonObject()) continue;
                JsonObject hit = element.getAsJsonObject();
                String action = stringValue(hit, "action");
                if (action.isBlank() || action.length() > 64) continue;
                double x = numberValue(hit, "x");
                double y = numberValue(hit, "y");
                double width = Math.max(0.0, numberValue(hit, "width"));
                double height = Math.max(0.0, numberValue(hit, "height"));
                // Bounds are inclusive on all four edges, so a rectangle at x 270 width 70 accepts
                // local x from 270 to 340.
                if (localX < x || localX > x + width || localY < y || localY > y + height) continue;
                // Recorded before dispatching so the page's own event for this click is dropped by
                // onBridgeMessage within the next second.
                lastNativeAction = spec.id() + "\0" + action;
                lastNativeActionMillis = System.currentTimeMillis();
                LOGGER.info("Native HUD hit overlay={} action={} local=({}, {})",
                        spec.id(), action, Math.round(localX), Math.round(localY));
                dispatchWebAction(spec.id(), action, new JsonObject());
                return true;
            }
        }
        return false;
    }

    /** Client-side phases of a gacha session. */
    @Environment(EnvType.CLIENT)
    public enum GachaPhase {
        CLOSED, BANNER, PULL_PENDING, CINEMATIC, SEQUENCE, RESULTS, CLOSING;
        /**
         * CLOSING counts as inactive, so a closing session no longer requires the interaction
         * screen or auto-opens it in tick.
         */
        public boolean active() { return this != CLOSED && this != CLOSING; }
    }

    public GachaPhase gachaPhase() { return gachaPhase; }
    /**
     * Requires a stored gacha overlay as well as an active phase.
     */
    public boolean isGachaActive() { return gachaPhase.active() && gachaOverlaySpec() != null; }
    /**
     * Unlike isGachaActive, this is also true during CLOSING.
     */
    public boolean isGachaSessionOpen() { return gachaPhase != GachaPhase.CLOSED; }
    /**
     * Without a gacha session the browser may always take input; during a session only the BANNER
     * phase with a ready input bridge does, so cinematics, sequences and results stay unfocused.
     */
    public boolean acceptsGachaWebInput() {
        return !isGachaSessionOpen()
                || (gachaPhase == GachaPhase.BANNER && hudSurface != null && hudSurface.isInputBridgeReady());
    }
    /**
     * Maps a GUI-space point to the banner control under it, or an empty string when there is none.
     */
    public String gachaBannerActionAt(double guiX, double guiY) {
        // The point is scaled to the browser size the same way handleHudClick scales it before
        // GachaBannerControls resolves the control.
        if (gachaPhase != GachaPhase.BANNER || gachaOverlaySpec() == null) return "";
        class_310 client = class_310.method_1551();
        int guiWidth = Math.max(1, client.method_22683().method_4486());
        int guiHeight = Math.max(1, client.method_22683().method_4502());
        int browserWidth = Math.max(1, client.method_22683().method_4489());
        int browserHeight = Math.max(1, client.method_22683().method_4506());
        double browserX = guiX * browserWidth / guiWidth;
        double browserY = guiY * browserHeight / guiHeight;
        String action = GachaBannerControls.actionAt(browserX, browserY, browserWidth, browserHeight);
        JsonObject state = gachaOverlaySpec().state();
        // Pull actions that the state explicitly disables are not offered.
        if ("pull_single".equals(action) && explicitlyFalse(state, "canSingle")) return "";
        // A missing key or any value other than a JSON boolean false leaves the action offered.
        if ("pull_multi".equals(action) && explicitlyFalse(state, "canMulti")) return "";
        return action;
    }

    /**
     * Sends only a whitelisted banner control. Gacha pulls still pass the gate in dispatchWebAction.
     */
    public boolean dispatchGachaBannerFallback(String action) {
        WebOverlaySpec spec = gachaOverlaySpec();
        // Refused outside the BANNER phase or without a gacha overlay, before the name is checked.
        if (spec == null || gachaPhase != GachaPhase.BANNER || action == null || action.isBlank()) return false;
        String safeAction = gachaBannerActionName(action);
        // Anything other than the exact four names maps to an empty string and fails this
        // comparison.
        if (!safeAction.equals(action)) return false;
        // Sets the same debounce key a native hit sets, so the page's own event for this control
        // is dropped within one second.
        lastNativeAction = spec.id() + "\0" + action;
        lastNativeActionMillis = System.currentTimeMillis();
        LOGGER.info("Native gacha control fallback overlay={} action={}", spec.id(), action);
        dispatchWebAction(spec.id(), action, new JsonObject());
        return true;
    }

    private static String gachaBannerActionName(String action) {
        return switch (action) {
            case "open_vanilla", "close", "pull_single", "pull_multi" -> action;
            default -> "";
        };
    }

    /**
     * Only a real JSON boolean false counts; a string "false", a number, null or a missing key
     * return false.
     */
    private static boolean explicitlyFalse(JsonObject state, String key) {
        JsonElement value = state.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean();
    }
    /** True while the banner is shown but the browser input bridge is unavailable. */
    public boolean gachaInputUnavailable() {
        return isGachaActive() && gachaPhase == GachaPhase.BANNER && hudSurface != null && hudSurface.isInputBridgeUnavailable();
    }
    /** Advances the active reward sequence through the same path as a web event. */
    public boolean advanceActiveGachaSequence() {
        WebOverlaySpec spec = gachaOverlaySpec();
        return spec != null && gachaPhase == GachaPhase.SEQUENCE
                && advanceGachaSequence(spec.id(), gachaEventPayload(spec.state()));
    }
    /**
     * Only shows the cursor again if a cinematic hid it; the cursor is not relocked here.
     */
    public void onInteractionScreenRemoved() {
        if (gachaPhase.active()) applyGachaCursorPolicy(false);
    }

    /**
     * Fallback click rectangles for the two duel queue templates when their state carries no
     * clickActions; every other template gets an empty array and is skipped by handleHudClick.
     */
    private static JsonArray builtinClickActions(String template) {
        JsonArray actions = new JsonArray();
        if ("duels-queue-invite".equals(template)) {
            actions.add(json("action", "queue_join", "x", 270, "y", 22, "width", 70, "height", 66));
            actions.add(json("action", "queue_dismiss", "x", 338, "y", 22, "width", 40, "height", 66));
        } else if ("duels-queue-search".equals(template)) {
            actions.add(json("action", "queue_cancel", "x", 398, "y", 60, "width", 122, "height", 58));
        }
        return actions;
    }

    /**
     * The offset is in the same pixel space as the click. A TOP_RIGHT overlay 380 wide with x 22
     * on a 1920-wide window starts at 1920 - 380 - 22 = 1518; a centered overlay 640 wide starts
     * at 640 plus x.
     */
    private static int anchoredLeft(WebOverlaySpec spec, int screenWidth) {
        return switch (spec.anchor()) {
            case TOP_CENTER, CENTER, BOTTOM_CENTER -> (screenWidth - spec.width()) / 2 + spec.x();
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> screenWidth - spec.width() - spec.x();
            default -> spec.x();
        };
    }

    /**
     * Same rule vertically: a BOTTOM_RIGHT overlay 108 high with y 22 on a 1080-high window starts
     * at 950.
     */
    private static int anchoredTop(WebOverlaySpec spec, int screenHeight) {
        return switch (spec.anchor()) {
            case CENTER, CENTER_LEFT, CENTER_RIGHT -> (screenHeight - spec.height()) / 2 + spec.y();
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> screenHeight - spec.height() - spec.y();
            default -> spec.y();
        };
    }

    /**
     * Objects, arrays, null and missing keys all read as an empty string.
     */
    private static String stringValue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Non-numeric strings and booleans throw NumberFormatException inside getAsDouble and read as
     * 0, like missing keys.
     */
    private static double numberValue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0.0;
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /**
     * A command runs only for an interactive overlay whose state has allowCommands true and a
     * string entry for the action under commandActions; any other case returns false so the caller
     * may send a web event instead.
     */
    private boolean executeBoundCommand(String id, String action) {
        Entry entry = overlays.get(id);
        if (entry == null || !entry.spec.interactive()) return false;
        JsonObject state = entry.spec.state();
        if (!state.has("allowCommands") || !state.get("allowCommands").isJsonPrimitive() || !state.get("allowCommands").getAsBoolean()) return false;
        if (!state.has("commandActions") || !state.get("commandActions").isJsonObject()) return false;
        JsonElement configured = state.getAsJsonObject("commandActions").get(action);
        if (configured == null || !configured.isJsonPrimitive() || !configured.getAsJsonPrimitive().isString()) return false;
        String command = configured.getAsString().trim();
        // One leading slash is stripped, so "/duel leave" is sent as "duel leave".
        if (command.startsWith("/")) command = command.substring(1).trim();
        // Blank commands, commands over 256 characters and any containing CR, LF or NUL are
        // refused and logged.
        if (command.isBlank() || command.length() > 256 || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0 || command.indexOf('\0') >= 0) {
            LOGGER.warn("Ignored invalid command bound to web action {} on {}", action, id);
            return false;
        }
        class_310 client = class_310.method_1551();
        // Without a player object or the object method_1562 returns, nothing is sent and the
        // caller falls back to its other paths.
        if (client.field_1724 == null || client.method_1562() == null) return false;
        boolean silentGachaPull = "gacha-experience".equals(entry.spec.template())
                && ("pull_single".equals(action) || "pull_multi".equals(action));
        String clickSound = stringValue(state, "clickSound");
        if (!silentGachaPull && !clickSound.isBlank()) {
            float clickVolume = (float) numberValue(state, "clickVolume");
            // A missing clickVolume defaults to 0.8, while a present non-numeric one reads as 0;
            // the result is clamped to 0 to 1, so 1.4 plays at 1.0.
            if (!state.has("clickVolume")) clickVolume = 0.8F;
            SoundPlayer.play(new SoundSpec(clickSound, Math.max(0.0F, Math.min(1.0F, clickVolume))));
        }
        client.method_1562().method_45730(command);
        if (silentGachaPull) {
            // Pulls keep the interaction screen open but release browser focus.
            if (hudSurface != null) hudSurface.setFocus(false);
            applyGachaCursorPolicy(true);
        } else {
            // Any other successful command closes the interaction screen.
            closeInteractionScreen();
        }
        return true;
    }

    /**
     * Builds the create message used both for single sends and for the bootstrap array; moduleUrl
     * is omitted when blank, and the state is copied so the message does not share the registry's
     * object.
     */
    private JsonObject createMessage(WebOverlaySpec spec) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "create");
        message.addProperty("id", spec.id());
        message.addProperty("template", spec.template());
        if (!spec.moduleUrl().isBlank()) message.addProperty("moduleUrl", spec.moduleUrl());
        message.addProperty("x", spec.x());
        message.addProperty("y", spec.y());
        message.addProperty("width", spec.width());
        message.addProperty("height", spec.height());
        message.addProperty("anchor", spec.anchor().name());
        message.addProperty("opacity", spec.opacity());
        message.addProperty("z", spec.z());
        message.addProperty("interactive", spec.interactive());
        message.add("state", spec.state().deepCopy());
        return message;
    }

    /**
     * Maps the loading stage to a Spanish label and appends the rounded percentage, so 42.6 shows
     * as 43%; a negative percentage means unknown and gives a trailing ellipsis instead.
     */
    private String initializationLabel() {
        if (initialization == null) return "Iniciando motor web...";
        String stage = switch (initialization.getStage()) {
            case DOWNLOADING -> "Descargando Chromium";
            case EXTRACTING -> "Extrayendo Chromium";
            case INSTALL -> "Instalando Chromium";
            case INITIALIZING -> "Inicializando Chromium";
            default -> "Preparando motor web";
        };
        float percentage = initialization.getPercentage();
        return percentage >= 0f ? stage + " · " + Math.round(percentage) + "%" : stage + "...";
    }

    /**
     * The surface is torn down only when the last overlay has gone, leaving interaction mode with
     * a cursor relock first.
     */
    private void closeHudIfUnused() {
        if (overlays.isEmpty() && hudSurface != null) {
            interactionRequested = false;
            leaveInteractionMode(true);
            hudSurface.close();
            hudSurface = null;
        }
    }

    private void closeInteractionScreen() {
        class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof WebInteractionScreen) client.method_1507(null);
    }

    /**
     * Advances only in the sequence view. The reveal index is clamped to the results range; with
     * 10 results an index of 3 becomes 4, and an index of 9 switches the view to results and
     * dispatches "sequence_complete". Returns true whenever the event was handled, including an
     * empty results list that changes nothing.
     */
    private boolean advanceGachaSequence(String id, JsonObject payload) {
        Entry entry = overlays.get(id);
        if (entry == null || !"gacha-experience".equals(entry.spec.template())) return false;
        JsonObject state = entry.spec.state();
        if (!"sequence".equalsIgnoreCase(stringValue(state, "view"))) return false;
        JsonArray results = state.has("results") && state.get("results").isJsonArray()
                ? state.getAsJsonArray("results") : new JsonArray();
        if (results.isEmpty()) return true;
        int current = Math.max(0, Math.min(results.size() - 1,
                state.has("revealIndex") ? state.get("revealIndex").getAsInt() : 0));
        long now = System.currentTimeMillis();
        String advanceKey = id + "\0" + current;
        // A second advance for the same reveal index within 140 ms is swallowed, so a native key
        // and a page event for one press move only one step.
        if (advanceKey.equals(lastSequenceAdvance) && now - lastSequenceAdvanceMillis < 140L) return true;
        lastSequenceAdvance = advanceKey; lastSequenceAdvanceMillis = now;
        JsonObject patch = new JsonObject();
        int next = current + 1;
        if (next < results.size()) {
            patch.addProperty("revealIndex", next);
            patchState(id, now, patch);
        } else {
            patch.addProperty("view", "results");
            patchState(id, now, patch);
            dispatchWebAction(id, "sequence_complete", payload);
        }
        return true;
    }

    private boolean requiresGachaInteraction() { return gachaPhase.active() && gachaOverlaySpec() != null; }

    private boolean isGachaCinematic() { return gachaPhase == GachaPhase.CINEMATIC; }

    /**
     * The phase comes from the view string; an unknown or missing view maps to CLOSED and leaves
     * the current phase untouched. Returning to BANNER clears the in-flight flag so a new pull is
     * possible once its gate elapses.
     */
    private void syncGachaScreenState(WebOverlaySpec spec) {
        if (!"gacha-experience".equals(spec.template())) return;
        class_310 client = class_310.method_1551();
        GachaPhase next = phaseOf(spec.state());
        if (next == GachaPhase.CLOSED) return;
        if (next != gachaPhase) {
            LOGGER.info("Gacha phase {} -> {} run={} revision={}",
                    gachaPhase, next, shortRunId(gachaRunId), gachaPhaseRevision);
        }
        gachaPhase = next;
        if (next == GachaPhase.BANNER) gachaActionInFlight = false;
        // With the interaction screen open, focus and cursor are refreshed for the new phase;
        // otherwise the screen is requested so tick opens it.
        if (client.field_1755 instanceof WebInteractionScreen) {
            interactionRequested = false;
            cursorRelockPending = false;
            if (hudSurface != null) hudSurface.setFocus(acceptsGachaWebInput() && client.method_1569());
            applyGachaCursorPolicy(client.method_1569());
        } else requestInteractionMode();
    }

    /**
     * The cursor is shown before the screen closes. Relocking needs a world, a player and no other
     * screen; an unfocused window defers it to restoreCursorWhenPossible.
     */
    private void leaveInteractionMode(boolean relockCursor) {
        interactionRequested = false;
        class_310 client = class_310.method_1551();
        applyGachaCursorPolicy(false);
        closeInteractionScreen();
        if (relockCursor && client.field_1687 != null && client.field_1724 != null && client.field_1755 == null) {
            if (client.method_1569()) {
                client.field_1729.method_1612();
                cursorRelockPending = false;
            } else {
                cursorRelockPending = true;
            }
        }
    }

    /**
     * Waits for a focused window, no open screen and no gacha phase that needs the interaction
     * screen before grabbing the cursor.
     */
    private void restoreCursorWhenPossible(boolean inWorld) {
        if (!cursorRelockPending || !inWorld) return;
        class_310 client = class_310.method_1551();
        if (client.method_1569() && client.field_1755 == null && !requiresGachaInteraction()) {
            client.field_1729.method_1612();
            cursorRelockPending = false;
        }
    }

    /**
     * Decides whether a gacha spec replaces the current one, and only records its run and
     * revision; the phase itself changes later in syncGachaScreenState. A missing runId reuses the
     * current run, or "legacy:" plus the id when there is none, and a missing phaseRevision falls
     * back to the phase rank, so a banner gets 1.
     */
    private boolean acceptGachaTransition(WebOverlaySpec spec) {
        JsonObject state = spec.state();
        GachaPhase incomingPhase = phaseOf(state);
        String incomingRun = stringValue(state, "runId");
        long incomingRevision = longValue(state, "phaseRevision", phaseRank(incomingPhase));
        if (incomingRun.isBlank()) incomingRun = gachaRunId.isBlank() ? "legacy:" + spec.id() : gachaRunId;

        boolean sameRun = incomingRun.equals(gachaRunId);
        boolean startsPull = incomingPhase == GachaPhase.CINEMATIC
                && (gachaPhase == GachaPhase.BANNER || gachaPhase == GachaPhase.PULL_PENDING);
        boolean opensBanner = incomingPhase == GachaPhase.BANNER
                && (gachaPhase == GachaPhase.CLOSED || gachaPhase == GachaPhase.CLOSING);
        // Another run is accepted only when no run is recorded, when it starts a pull from BANNER
        // or PULL_PENDING, or when it opens a banner from CLOSED or CLOSING.
        if (!gachaRunId.isBlank() && !sameRun && !startsPull && !opensBanner) {
            LOGGER.warn("Ignored stale gacha run={} phase={} while run={} phase={} is active",
                    shortRunId(incomingRun), incomingPhase, shortRunId(gachaRunId), gachaPhase);
            return false;
        }
        if (sameRun && incomingRevision < gachaPhaseRevision) {
            LOGGER.warn("Ignored stale gacha revision {} < {} for run={}",
                    incomingRevision, gachaPhaseRevision, shortRunId(incomingRun));
            return false;
        }
        // Same run, same revision and same phase is a duplicate and ignored, so repeated sends do
        // not re-trigger focus and cursor changes.
        if (sameRun && incomingRevision == gachaPhaseRevision && incomingPhase == gachaPhase) {
            LOGGER.debug("Ignored duplicate gacha phase {} revision={} run={}",
                    incomingPhase, incomingRevision, shortRunId(incomingRun));
            return false;
        }
        // At an equal revision a lower-ranked phase is refused, except PULL_PENDING back to BANNER
        // for a refused pull. With run r at revision 5 in SEQUENCE, a cinematic at revision 5 is
        // refused while one at revision 6 is accepted.
        boolean rejectedPullReturnsToBanner = sameRun
                && gachaPhase == GachaPhase.PULL_PENDING && incomingPhase == GachaPhase.BANNER;
        if (sameRun && incomingRevision == gachaPhaseRevision
                && phaseRank(incomingPhase) < phaseRank(gachaPhase) && !rejectedPullReturnsToBanner) {
            LOGGER.warn("Ignored regressive gacha phase {} after {} for run={}",
                    incomingPhase, gachaPhase, shortRunId(incomingRun));
            return false;
        }

        gachaRunId = incomingRun;
        gachaPhaseRevision = incomingRevision;
        return true;
    }

    /**
     * The cursor is hidden only during a cinematic with the screen active and focused. The cached
     * flag skips repeated GLFW calls, so the input mode changes only on a real transition.
     */
    private void applyGachaCursorPolicy(boolean screenActiveAndFocused) {
        class_310 client = class_310.method_1551();
        boolean hide = screenActiveAndFocused && gachaPhase == GachaPhase.CINEMATIC;
        if (hide == gachaCursorHidden) return;
        long window = client.method_22683().method_4490();
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR,
                hide ? GLFW.GLFW_CURSOR_HIDDEN : GLFW.GLFW_CURSOR_NORMAL);
        gachaCursorHidden = hide;
    }

    /**
     * The cursor is shown before the phase is reset, and the revision returns to -1 so the next
     * run's first revision always passes.
     */
    private void resetGachaLifecycle() {
        applyGachaCursorPolicy(false);
        gachaPhase = GachaPhase.CLOSED;
        gachaRunId = "";
        gachaPhaseRevision = -1L;
        gachaActionInFlight = false;
        gachaActionGateMillis = 0L;
        lastSequenceAdvance = "";
        lastSequenceAdvanceMillis = 0L;
    }

    /**
     * The payload's runId prefers the state's own, falling back to the recorded run. A negative
     * revealIndex reads as 0 and total is the results count, which is 0 when results is missing or
     * not an array.
     */
    private JsonObject gachaEventPayload(JsonObject state) {
        JsonObject payload = new JsonObject();
        payload.addProperty("runId", stringValue(state, "runId").isBlank() ? gachaRunId : stringValue(state, "runId"));
        payload.addProperty("phaseRevision", gachaPhaseRevision);
        JsonArray results = state.has("results") && state.get("results").isJsonArray()
                ? state.getAsJsonArray("results") : new JsonArray();
        int index = state.has("revealIndex") ? Math.max(0, state.get("revealIndex").getAsInt()) : 0;
        payload.addProperty("revealIndex", index);
        payload.addProperty("total", results.size());
        return payload;
    }

    /**
     * Matching ignores case; any unknown or missing view maps to CLOSED.
     */
    private static GachaPhase phaseOf(JsonObject state) {
        return switch (stringValue(state, "view").toLowerCase(Locale.ROOT)) {
            case "banner" -> GachaPhase.BANNER;
            case "pull_pending" -> GachaPhase.PULL_PENDING;
            case "cinematic" -> GachaPhase.CINEMATIC;
            case "sequence" -> GachaPhase.SEQUENCE;
            case "results" -> GachaPhase.RESULTS;
            default -> GachaPhase.CLOSED;
        };
    }

    /**
     * The ranks follow the normal session order and are used both for the regression check and as
     * the default phase revision.
     */
    private static int phaseRank(GachaPhase phase) {
        return switch (phase) {
            case CLOSED -> 0;
            case BANNER -> 1;
            case PULL_PENDING -> 2;
            case CINEMATIC -> 3;
            case SEQUENCE -> 4;
            case RESULTS -> 5;
            case CLOSING -> 6;
        };
    }

    /**
     * Missing keys, non-primitives and non-numeric strings all give the fallback.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Long run ids are cut to 12 characters for log lines; null prints as "null".
     */
    private static String shortRunId(String value) {
        return value != null && value.length() > 12 ? value.substring(0, 12) : String.valueOf(value);
    }

    /**
     * A JSON null deletes the key, two objects merge recursively, and anything else, arrays
     * included, replaces the old value with a copy. Target {a:{b:1,c:2}} patched with
     * {a:{c:null,d:3}} becomes {a:{b:1,d:3}}.
     */
    private static void mergePatch(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> item : patch.entrySet()) {
            JsonElement value = item.getValue();
            if (value == null || value.isJsonNull()) target.remove(item.getKey());
            else if (value.isJsonObject() && target.has(item.getKey()) && target.get(item.getKey()).isJsonObject()) {
                mergePatch(target.getAsJsonObject(item.getKey()), value.getAsJsonObject());
            } else target.add(item.getKey(), value.deepCopy());
        }
    }

    /**
     * Preview overlays have no module URL, full opacity and a ttl of 0, so they never expire on
     * their own.
     */
    private static WebOverlaySpec preview(String id, String template, int x, int y, int width, int height,
                                          Anchor anchor, int z, JsonObject state, boolean interactive) {
        return new WebOverlaySpec(id, template, "", x, y, width, height, anchor, 1f, z, interactive, 0, state).normalized();
    }

    /**
     * Arguments are read as key, value pairs and a trailing unpaired key is ignored. Numbers and
     * booleans keep their type and everything else is stringified, so null becomes the string
     * "null".
     */
    private static JsonObject json(Object... values) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < values.length; i += 2) {
            String key = String.valueOf(values[i]);
            Object value = values[i + 1];
            if (value instanceof Number number) object.addProperty(key, number);
            else if (value instanceof Boolean bool) object.addProperty(key, bool);
            else object.addProperty(key, String.valueOf(value));
        }
        return object;
    }

    private static JsonObject dataItem(String label, String value, String color) {
        JsonObject item = new JsonObject();
        item.addProperty("label", label);
        item.addProperty("value", value);
        item.addProperty("color", color);
        return item;
    }

    /**
     * Every fighter starts alive; the caller overrides alive for a dead teammate after building
     * it.
     */
    private static JsonObject duelFighter(String id, String name, String role, String side, int health, double damage, int damageProgress) {
        return json("id", id, "name", name, "role", role, "side", side, "avatar", "https://render.crafty.gg/2d/head/" + name,
                "health", health, "damage", damage, "damageProgress", damageProgress, "alive", true);
    }

    /**
     * The revision is the one of the last accepted patch, and 0 after show; an expiry time of 0
     * means the entry never expires.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(WebOverlaySpec spec, long expiresAtMillis, long revision) {}
}
