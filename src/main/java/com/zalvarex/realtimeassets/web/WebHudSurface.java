/*
 * Drives one off-screen CEF browser that shows the HUD host page. The constructor sizes the
 * browser to the window, registers it with WebBridge and only then loads the host data URL. send
 * queues outgoing messages until the surface is ready, then runs each one as a call to
 * window.__realtimeAssetsReceive. Readiness comes from a runtimeReady bridge message, or from tick
 * after one reload and a timeout. render draws the current or last texture over the whole GUI, and
 * input methods rescale GUI coordinates to browser pixels.
 */
package com.zalvarex.realtimeassets.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.dimaskama.mcef.api.MCEFApi;
import net.dimaskama.mcef.api.MCEFBrowser;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class WebHudSurface implements AutoCloseable
{
	private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5/WebHud");
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();
	/**
	 * Past 256 waiting messages, the oldest one is dropped for each new one.
	 */
	private static final int MAX_PENDING_MESSAGES = 256;
	/**
	 * Both thresholds count from the latest navigateToHost. If no runtimeReady arrives, tick
	 * reloads at 1500 ms and forces ready 2000 ms after that reload, about 3500 ms in total.
	 */
	private static final long BRIDGE_RETRY_MILLIS = 1_500L;
	private static final long BRIDGE_FALLBACK_MILLIS = 2_000L;

	private final WebBridge bridge;
	private final MCEFBrowser browser;
	private final String hostUrl;
	private final Consumer<JsonObject> messageListener;
	private final Deque<JsonObject> pending = new ArrayDeque<>();

	private boolean ready;
	private int guiWidth = 1;
	private int guiHeight = 1;
	private int browserWidth = 1;
	private int browserHeight = 1;
	private long navigationStartedAtMillis;
	private boolean textureReported;
	private boolean fallbackReady;
	/**
	 * Lets render keep showing the previous frame while getTextureView returns null.
	 */
	private GpuTextureView lastGoodTexture;
	private boolean messageBridgeReady;
	private boolean bridgeReloadAttempted;
	/**
	 * Null means focus was never set, so the first setFocus call always reaches the browser.
	 */
	private Boolean focused;

	public WebHudSurface(MCEFApi api, WebBridge bridge, Consumer<JsonObject> messageListener,
						 JsonArray bootstrapMessages)
	{
		this.bridge = bridge;
		this.messageListener = messageListener;
		this.hostUrl = WebContent.hudHostUrl(bootstrapMessages);
		// The browser starts blank, and the host page is loaded only after bridge.register. Its
		// first queries therefore find the browser already registered.
		this.browser = api.createBrowser("about:blank", true);
		this.browser.getCefBrowser().setWindowlessFrameRate(60);

		class_1041 window = class_310.method_1551().method_22683();
		// The browser size comes from the window, while the GUI size stays 1x1 until resize is
		// called.
		this.browserWidth = Math.max(1, window.method_4489());
		this.browserHeight = Math.max(1, window.method_4506());
		this.browser.resize(this.browserWidth, this.browserHeight);

		bridge.register(browser, this::onBridgeMessage);
		navigateToHost(false);
		LOGGER.info(
			"Created transparent web HUD at {}x{} with {} bootstrapped component(s)",
			browserWidth, browserHeight, bootstrapMessages.size()
		);
	}

	public void tick()
	{
		long elapsed = System.currentTimeMillis() - navigationStartedAtMillis;
		if (!messageBridgeReady && !bridgeReloadAttempted && elapsed >= BRIDGE_RETRY_MILLIS)
		{
			bridgeReloadAttempted = true;
			LOGGER.warn("Web bridge did not announce readiness; reloading the HUD once");
			navigateToHost(true);
			// The return skips the texture check for this tick only.
			return;
		}
		else if (!ready && bridgeReloadAttempted && elapsed >= BRIDGE_FALLBACK_MILLIS)
		{
			// Reached only after the reload, so queued messages are flushed by direct
			// executeJavaScript although the page never confirmed readiness.
			fallbackReady = true;
			markReady("direct JavaScript fallback");
		}

		GpuTextureView texture = browser.getTextureView();
		if (!textureReported && texture != null)
		{
			textureReported = true;
			LOGGER.info("Transparent web HUD texture is available ({}x{})",
				browserWidth, browserHeight);
		}
	}

	public void resize(int width, int height)
	{
		int safeGuiWidth = Math.max(1, width);
		int safeGuiHeight = Math.max(1, height);
		class_1041 window = class_310.method_1551().method_22683();
		int safeBrowserWidth = Math.max(1, window.method_4489());
		int safeBrowserHeight = Math.max(1, window.method_4506());

		// The width and height arguments set only the GUI scale, and the browser size is re-read
		// from the window. The browser is resized only when one of the four values changed.
		if (this.guiWidth == safeGuiWidth && this.guiHeight == safeGuiHeight &&
			this.browserWidth == safeBrowserWidth && this.browserHeight == safeBrowserHeight) return;
		this.guiWidth = safeGuiWidth;
		this.guiHeight = safeGuiHeight;
		this.browserWidth = safeBrowserWidth;
		this.browserHeight = safeBrowserHeight;
		browser.resize(browserWidth, browserHeight);
	}

	public boolean render(class_332 graphics)
	{
		GpuTextureView texture = browser.getTextureView();
		if (texture != null) lastGoodTexture = texture;
		GpuTextureView visibleTexture = texture != null ? texture : lastGoodTexture;
		if (visibleTexture == null) return false;
		WebTextureRenderer.drawPremultiplied(
			graphics, visibleTexture, 0, 0, graphics.method_51421(), graphics.method_51443(), 0xFFFFFFFF
		);
		// Returns false when nothing was drawn and also when only the stale last texture was
		// drawn.
		return texture != null;
	}

	public void send(JsonObject message)
	{
		if (!ready)
		{
			if (pending.size() >= MAX_PENDING_MESSAGES) pending.removeFirst();
			// Queuing a deep copy keeps later caller changes out of the queue.
			pending.addLast(message.deepCopy());
			return;
		}
		execute(message);
	}

	public void setFocus(boolean focused)
	{
		// Unboxes the stored Boolean, which is safe because the null check comes first.
		if (this.focused != null && this.focused == focused) return;
		this.focused = focused;
		browser.setFocus(focused);
	}

	public void mouseMoved(double x, double y) { browser.onMouseMoved(scaleX(x), scaleY(y)); }
	public void mouseClicked(class_11909 click, boolean doubled) { browser.onMouseClicked(scaledClick(click), doubled); }
	public void mouseReleased(class_11909 click) { browser.onMouseReleased(scaledClick(click)); }
	public void mouseScrolled(double x, double y, double amount) { browser.onMouseScrolled(scaleX(x), scaleY(y), amount); }
	public void keyPressed(class_11908 input) { browser.onKeyPressed(input); }
	public void keyReleased(class_11908 input) { browser.onKeyReleased(input); }
	public void charTyped(class_11905 input) { browser.onCharTyped(input); }

	private void onBridgeMessage(JsonObject message)
	{
		// Copied before posting because the task runs later, after the caller may have changed the
		// object.
		JsonObject safeMessage = message.deepCopy();
		class_310.method_1551().execute(() -> {
			// A message without a type field gets an empty type and is forwarded to
			// messageListener.
			String type = safeMessage.has("type") ? safeMessage.get("type").getAsString() : "";
			if ("runtimeReady".equals(type))
			{
				// runtimeReady is consumed here and never reaches messageListener.
				messageBridgeReady = true;
				markReady("CEF message bridge");
				return;
			}
			messageListener.accept(safeMessage);
		});
	}

	private void execute(JsonObject message)
	{
		String serialized = GSON.toJson(message);
		// Serializes twice: first to JSON text, then that text as a quoted string literal. For
		// example, {"a":1} becomes "{\"a\":1}", which JSON.parse turns back into the object.
		String quoted = GSON.toJson(serialized);
		browser.getCefBrowser().executeJavaScript(
			"window.__realtimeAssetsReceive && window.__realtimeAssetsReceive(JSON.parse(" + quoted + "));",
			browser.getCefBrowser().getURL(), 0
		);
	}

	public boolean isReady()
	{
		return ready;
	}

	public boolean isInputBridgeReady()
	{
		return messageBridgeReady;
	}

	public boolean isInputBridgeUnavailable()
	{
		// True once the reload has happened and 2000 ms have passed since it without runtimeReady.
		return !messageBridgeReady && bridgeReloadAttempted &&
			System.currentTimeMillis() - navigationStartedAtMillis >= BRIDGE_FALLBACK_MILLIS;
	}

	public String debugStatus()
	{
		return "ready=" + ready
			+ ", fallback=" + fallbackReady
			+ ", texture=" + (browser.getTextureView() != null)
			+ ", pending=" + pending.size()
			+ ", viewport=" + browserWidth + "x" + browserHeight
			+ ", url=" + abbreviatedUrl();
	}

	private String abbreviatedUrl()
	{
		String url = browser.getCefBrowser().getURL();
		if (url == null) return "null";
		// Cutting at the first comma leaves the base64 payload of a data URL out of the status.
		// For example, the host URL shows as "data:text/html;charset=utf-8;base64,...". Other URLs
		// are cut to 80 chars.
		int comma = url.indexOf(',');
		return comma >= 0 ? url.substring(0, Math.min(comma, 80)) + ",..."
			: url.substring(0, Math.min(url.length(), 80));
	}

	private void markReady(String source)
	{
		// Runs only once; queued messages are sent in the order they arrived.
		if (ready) return;
		ready = true;
		LOGGER.info("Web HUD runtime ready through {} ({} queued message(s))", source, pending.size());
		while (!pending.isEmpty()) execute(pending.removeFirst());
	}

	private void navigateToHost(boolean recovery)
	{
		navigationStartedAtMillis = System.currentTimeMillis();
		// The reloaded page must announce readiness again. ready itself is not reset, so a surface
		// that is already ready stays ready.
		messageBridgeReady = false;
		browser.getCefBrowser().loadURL(hostUrl);
		LOGGER.info("Navigating web HUD{} after bridge registration", recovery ? " (recovery)" : "");
	}

	/**
	 * Example: GUI width 480 and browser width 1920 turn x 100 into 400. The max guards against
	 * dividing by zero.
	 */
	private int scaleX(double x) { return (int) Math.round(x * browserWidth / Math.max(1.0d, guiWidth)); }
	private int scaleY(double y) { return (int) Math.round(y * browserHeight / Math.max(1.0d, guiHeight)); }

	private class_11909 scaledClick(class_11909 click)
	{
		// The third component of the click is passed through unchanged.
		return new class_11909(scaleX(click.comp_4798()), scaleY(click.comp_4799()), click.comp_4800());
	}

	@Override
	public void close()
	{
		// Unregistering before closing makes later queries from this browser fail with 403.
		bridge.unregister(browser);
		browser.close();
		pending.clear();
		ready = false;
		messageBridgeReady = false;
		focused = null;
		lastGoodTexture = null;
	}
}
