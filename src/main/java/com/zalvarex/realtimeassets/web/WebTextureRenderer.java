/*
 * Both public methods forward to one private draw, which differs only in the pipeline the flag
 * selects. Nothing is drawn when the texture is null or the width or height is not positive.
 * Otherwise the whole texture is stretched over the rectangle from (x, y) to (x + width, y +
 * height) with linear sampling.
 */
package com.zalvarex.realtimeassets.web;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11241;
import net.minecraft.class_332;

import org.joml.Matrix3x2f;

/**
 * Queues a browser texture as a textured quad in the GUI render state, with
 * either straight or premultiplied alpha blending.
 */
@Environment(EnvType.CLIENT)
public final class WebTextureRenderer
{
	private WebTextureRenderer()
	{
	}

	public static void draw(class_332 graphics, GpuTextureView texture, int x, int y,
							int width, int height, int color)
	{
		// False selects the non-premultiplied pipeline.
		draw(graphics, texture, x, y, width, height, color, false);
	}

	public static void drawPremultiplied(class_332 graphics, GpuTextureView texture, int x, int y,
										 int width, int height, int color)
	{
		draw(graphics, texture, x, y, width, height, color, true);
	}

	private static void draw(class_332 graphics, GpuTextureView texture, int x, int y,
							 int width, int height, int color, boolean premultipliedAlpha)
	{
		if (texture == null || width <= 0 || height <= 0) return;
		// The pose matrix is copied, so later changes to the graphics' pose do not move this
		// queued quad. UVs run 0 to 1 on both axes, covering the full texture.
		graphics.field_59826.method_71996(new class_11241(
			premultipliedAlpha ? class_10799.field_59968 : class_10799.field_56883,
			class_11231.method_70900(texture, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR)),
			new Matrix3x2f(graphics.method_51448()),
			x, y, x + width, y + height,
			0.0f, 1.0f, 0.0f, 1.0f,
			color,
			graphics.field_44659.method_70863()
		));
	}

}
