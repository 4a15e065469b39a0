/*
 * Builds WebOverlaySpec records from JSON messages, where each field may sit in a nested source or
 * layout object or at the top level. overlay fills missing fields with fixed defaults, and
 * overlayPatch fills them from an existing spec; both pass the result through normalized(). Absent
 * and JSON-null fields fall back to the default. A value that Gson cannot convert makes its getAs
 * call throw, as do a missing id and an unknown anchor name.
 */
package com.zalvarex.realtimeassets.web;

import com.zalvarex.realtimeassets.model.Anchor;
import com.zalvarex.realtimeassets.web.model.WebOverlaySpec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WebProtocolParser
{
	private WebProtocolParser()
	{
	}

	/**
	 * Nested values win over top-level ones. For example, {"id":"a","layout":{"x":5},"x":9} gives
	 * x 5; without layout.x it gives 9, and with neither it gives 0. The module URL is taken from
	 * source.moduleUrl, then source.url, then top-level moduleUrl, and is otherwise empty.
	 */
	public static WebOverlaySpec overlay(JsonObject json)
	{
		JsonObject source = object(json, "source");
		JsonObject layout = object(json, "layout");
		// State comes from the first of state, variables or data that holds a JSON object.
		JsonObject state = dataObject(json, new JsonObject());
		return new WebOverlaySpec(
			requiredString(json, "id"),
			optionalString(source, "name", optionalString(json, "template", "mission-card")),
			optionalString(source, "moduleUrl", optionalString(source, "url", optionalString(json, "moduleUrl", ""))),
			optionalInt(layout, "x", optionalInt(json, "x", 0)),
			optionalInt(layout, "y", optionalInt(json, "y", 0)),
			optionalInt(layout, "width", optionalInt(json, "width", 360)),
			optionalInt(layout, "height", optionalInt(json, "height", 180)),
			optionalAnchor(layout, "anchor", optionalAnchor(json, "anchor", Anchor.TOP_LEFT)),
			optionalFloat(layout, "opacity", optionalFloat(json, "opacity", 1.0f)),
			optionalInt(layout, "z", optionalInt(json, "z", 0)),
			optionalBoolean(json, "interactive", false),
			optionalLong(json, "ttlMs", 0L),
			state
		).normalized();
	}

	public static WebOverlaySpec overlayPatch(JsonObject json, WebOverlaySpec current)
	{
		JsonObject source = object(json, "source");
		JsonObject layout = object(json, "layout");
		// A state-like object in the patch replaces the current state whole rather than merging
		// with it. Without one, the current state is copied.
		JsonObject state = dataObject(json, current.state());
		return new WebOverlaySpec(
			current.id(),
			optionalString(source, "name", optionalString(json, "template", current.template())),
			optionalString(source, "moduleUrl", optionalString(source, "url", optionalString(json, "moduleUrl", current.moduleUrl()))),
			optionalInt(layout, "x", optionalInt(json, "x", current.x())),
			optionalInt(layout, "y", optionalInt(json, "y", current.y())),
			optionalInt(layout, "width", optionalInt(json, "width", current.width())),
			optionalInt(layout, "height", optionalInt(json, "height", current.height())),
			optionalAnchor(layout, "anchor", optionalAnchor(json, "anchor", current.anchor())),
			optionalFloat(layout, "opacity", optionalFloat(json, "opacity", current.opacity())),
			optionalInt(layout, "z", optionalInt(json, "z", current.z())),
			optionalBoolean(json, "interactive", current.interactive()),
			optionalLong(json, "ttlMs", current.ttlMs()),
			state
		).normalized();
	}

	/**
	 * Always returns a new object, which is empty when no state, variables or data object is
	 * present.
	 */
	public static JsonObject data(JsonObject json)
	{
		return dataObject(json, new JsonObject());
	}

	private static JsonObject object(JsonObject json, String field)
	{
		JsonElement element = json.get(field);
		// A source or layout that is not an object counts as empty, so every lookup in it falls
		// back to the top level.
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	private static JsonObject dataObject(JsonObject json, JsonObject fallback)
	{
		for (String field : new String[]{"state", "variables", "data"})
		{
			JsonElement element = json.get(field);
			// Deep copies keep the new spec from sharing JSON trees with the message or with the
			// current spec.
			if (element != null && element.isJsonObject()) return element.getAsJsonObject().deepCopy();
		}
		return fallback.deepCopy();
	}

	private static String requiredString(JsonObject json, String field)
	{
		JsonElement element = json.get(field);
		// JSON null counts as missing. A number is accepted, because getAsString returns its text.
		if (element == null || element.isJsonNull())
			throw new IllegalArgumentException("Missing field: " + field);
		return element.getAsString();
	}

	private static String optionalString(JsonObject json, String field, String fallback)
	{
		JsonElement element = json.get(field);
		return element == null || element.isJsonNull() ? fallback : element.getAsString();
	}

	private static int optionalInt(JsonObject json, String field, int fallback)
	{
		JsonElement element = json.get(field);
		return element == null || element.isJsonNull() ? fallback : element.getAsInt();
	}

	private static long optionalLong(JsonObject json, String field, long fallback)
	{
		JsonElement element = json.get(field);
		return element == null || element.isJsonNull() ? fallback : element.getAsLong();
	}

	private static float optionalFloat(JsonObject json, String field, float fallback)
	{
		JsonElement element = json.get(field);
		return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
	}

	private static boolean optionalBoolean(JsonObject json, String field, boolean fallback)
	{
		JsonElement element = json.get(field);
		return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
	}

	private static Anchor optionalAnchor(JsonObject json, String field, Anchor fallback)
	{
		JsonElement element = json.get(field);
		return element == null || element.isJsonNull()
			? fallback
			: Anchor.valueOf(element.getAsString().toUpperCase(Locale.ROOT));
	}
}
