/*
 * Loads HTML files from the classpath under assets/realtime_assets/web/ and returns them as base64
 * data: URLs that a browser can open directly. hudHostUrl also swaps a marker comment for a script
 * that assigns the given JSON array to window.__realtimeAssetsBootstrap. previewPage maps pairs of
 * aliases to three preview files.
 */
package com.zalvarex.realtimeassets.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WebContent
{
	private static final String ROOT = "assets/realtime_assets/web/";
	private static final String BOOTSTRAP_MARKER = "<!--REALTIME_ASSETS_BOOTSTRAP-->";
	private static final Gson GSON = new Gson();

	private WebContent()
	{
	}

	public static String dataUrl(String relativePath)
	{
		return encodeDataUrl(readText(relativePath));
	}

	public static String hudHostUrl(JsonArray bootstrapMessages)
	{
		String html = readText("hud-host.html");
		// Failing here prevents a page from loading without its bootstrap data.
		if (!html.contains(BOOTSTRAP_MARKER))
			throw new IllegalStateException("Missing web HUD bootstrap marker");
		String bootstrap = "<script>window.__realtimeAssetsBootstrap=" + GSON.toJson(bootstrapMessages) + ";</script>";
		// String.replace swaps every occurrence of the marker, not only the first.
		return encodeDataUrl(html.replace(BOOTSTRAP_MARKER, bootstrap));
	}

	private static String readText(String relativePath)
	{
		String resource = ROOT + relativePath;
		// The path is resolved from the classpath root, so it has no leading slash. A missing file
		// throws IllegalArgumentException and a read error throws IllegalStateException; both are
		// unchecked.
		try (InputStream input = WebContent.class.getClassLoader().getResourceAsStream(resource))
		{
			if (input == null)
				throw new IllegalArgumentException("Missing web resource: " + resource);
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException exception)
		{
			throw new IllegalStateException("Could not read web resource: " + resource, exception);
		}
	}

	private static String encodeDataUrl(String html)
	{
		// Bytes are encoded as UTF-8 to match the charset declared in the URL.
		return "data:text/html;charset=utf-8;base64," +
			Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
	}

	public static String previewPage(String name)
	{
		// Matching ignores case, so "Player" loads previews/player-profile.html. Any other name
		// throws.
		return switch (name.toLowerCase())
		{
			case "dashboard", "control" -> dataUrl("previews/neon-dashboard.html");
			case "mission", "terminal" -> dataUrl("previews/mission-control.html");
			case "profile", "player" -> dataUrl("previews/player-profile.html");
			default -> throw new IllegalArgumentException("Unknown preview page: " + name);
		};
	}
}
