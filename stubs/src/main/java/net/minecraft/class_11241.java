package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Rectangle;

import org.joml.Matrix3x2f;

/** Stand-in for Minecraft's textured quad GUI element: what is queued to be drawn. */
public record class_11241(RenderPipeline pipeline, class_11231 textureSetup, Matrix3x2f pose, int x1, int y1, int x2, int y2,
                          float u1, float u2, float v1, float v2, int color, Rectangle scissor) {
}
