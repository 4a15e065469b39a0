/*
 * Receives queries that web pages send through CEF message routers and passes them to a listener
 * registered for the sending browser. register creates one router per CefClient instance, with
 * this object as its handler, and records the browser identifier with its listener. unregister
 * removes that identifier. onQuery handles every query itself: it rejects unknown browsers,
 * subframes, oversized text and bad JSON with failure codes, and posts each valid object to the
 * listener through an executor.
 */
package com.zalvarex.realtimeassets.web;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dimaskama.mcef.api.MCEFBrowser;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class WebBridge extends CefMessageRouterHandlerAdapter
{
	private static final Logger LOGGER = LoggerFactory.getLogger("KarmancosGen2.5/WebBridge");
	private static final Gson GSON = new Gson();
	private static final int MAX_MESSAGE_CHARS = 24 * 1024;

	@Environment(EnvType.CLIENT)
	public interface Listener
	{
		void onMessage(JsonObject message);
	}

	/**
	 * Keyed by CEF browser identifier; queries from browsers missing here get 403.
	 */
	private final Map<Integer, Listener> trustedBrowsers = new ConcurrentHashMap<>();
	/**
	 * IdentityHashMap compares clients by reference, so each client object gets exactly one router
	 * of its own.
	 */
	private final Map<CefClient, CefMessageRouter> routers = Collections.synchronizedMap(new IdentityHashMap<>());

	public synchronized void register(MCEFBrowser browser, Listener listener)
	{
		CefBrowser cefBrowser = browser.getCefBrowser();
		CefClient client = cefBrowser.getClient();

		// The method is synchronized, so two registrations for the same client cannot both pass
		// this check and create two routers.
		if (!routers.containsKey(client))
		{
			CefMessageRouter router = CefMessageRouter.create(
				new CefMessageRouter.CefMessageRouterConfig("realtimeAssetsQuery", "realtimeAssetsCancel")
			);
			router.addHandler(this, true);
			client.addMessageRouter(router);
			routers.put(client, router);
		}

		trustedBrowsers.put(cefBrowser.getIdentifier(), listener);
	}

	public void unregister(MCEFBrowser browser)
	{
		if (browser != null)
			trustedBrowsers.remove(browser.getCefBrowser().getIdentifier());
	}

	@Override
	public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId,
						   String request, boolean persistent, CefQueryCallback callback)
	{
		Listener listener = trustedBrowsers.get(browser.getIdentifier());
		// Returning true marks the query as handled, so no other router handler receives it.
		if (listener == null || frame == null || !frame.isMain())
		{
			callback.failure(403, "Browser is not authorized for the Minecraft bridge");
			return true;
		}
		// The limit counts UTF-16 chars: 24 * 1024 = 24576.
		if (request == null || request.length() > MAX_MESSAGE_CHARS)
		{
			callback.failure(413, "Bridge message is too large");
			return true;
		}

		try
		{
			JsonObject message = GSON.fromJson(request, JsonObject.class);
			if (message == null || !message.has("type"))
			{
				callback.failure(400, "Invalid bridge message");
				return true;
			}

			// The listener runs later on the executor, while success is sent at once. The reply
			// therefore confirms only that the message was accepted.
			class_310.method_1551().execute(() -> listener.onMessage(message));
			callback.success("{\"ok\":true}");
		}
		catch (RuntimeException exception)
		{
			// Parse errors from Gson end up here and are logged and answered with 400.
			LOGGER.warn("Ignored invalid web bridge message", exception);
			callback.failure(400, "Invalid JSON");
		}
		return true;
	}

	@Override
	public void onQueryCanceled(CefBrowser browser, CefFrame frame, long queryId)
	{
	}
}
