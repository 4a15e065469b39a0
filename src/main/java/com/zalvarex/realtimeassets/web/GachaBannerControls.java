/*
 * Maps a pointer position in a viewport to one of four action ids by testing fixed rectangles. Two
 * utility buttons sit in the top-right corner and two equal pull buttons run along the
 * bottom-right edge. actionAt returns the first rectangle that contains the point, or an empty
 * string if none does.
 */
package com.zalvarex.realtimeassets.web;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class GachaBannerControls
{
	static final String OPEN_VANILLA = "open_vanilla";
	static final String CLOSE = "close";

	static final String PULL_SINGLE = "pull_single";
	static final String PULL_MULTI = "pull_multi";

	private static final double EDGE = 20.0d;
	private static final double TOP = 16.0d;
	private static final double UTILITY_HEIGHT = 42.0d;
	private static final double VANILLA_WIDTH = 136.0d;
	private static final double CLOSE_WIDTH = 44.0d;
	private static final double GAP = 4.0d;
	private static final double PULL_GAP = 8.0d;
	private static final double PULL_HEIGHT = 58.0d;

	private GachaBannerControls()
	{
	}

	static String actionAt(double x, double y, int viewportWidth, int viewportHeight)
	{
		// Clamping to at least 1 keeps the layout defined for a zero or negative viewport.
		double width = Math.max(1.0d, viewportWidth);
		double height = Math.max(1.0d, viewportHeight);

		double closeLeft = width - EDGE - CLOSE_WIDTH;
		if (inside(x, y, closeLeft, TOP, CLOSE_WIDTH, UTILITY_HEIGHT))
			return CLOSE;

		double vanillaLeft = closeLeft - GAP - VANILLA_WIDTH;
		if (inside(x, y, vanillaLeft, TOP, VANILLA_WIDTH, UTILITY_HEIGHT))
			return OPEN_VANILLA;

		// Example at width 1000: 1000 * 0.18 = 180, which lies inside [170, 244]. Multi then spans
		// x 800 to 980 and single spans 612 to 792.
		double buttonWidth = Math.max(170.0d, Math.min(width * 0.18d, 244.0d));
		double bottom = height - EDGE - PULL_HEIGHT;
		double multiLeft = width - EDGE - buttonWidth;
		if (inside(x, y, multiLeft, bottom, buttonWidth, PULL_HEIGHT))
			return PULL_MULTI;

		double singleLeft = multiLeft - PULL_GAP - buttonWidth;
		if (inside(x, y, singleLeft, bottom, buttonWidth, PULL_HEIGHT))
			return PULL_SINGLE;

		return "";
	}

	private static boolean inside(double x, double y, double left, double top, double width, double height)
	{
		// Edges are inclusive, so a point on a shared boundary goes to whichever rectangle is
		// tested first.
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}
}
