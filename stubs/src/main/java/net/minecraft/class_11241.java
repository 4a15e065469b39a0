package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Rectangle;

import org.joml.Matrix3x2f;

/**
 * Stand-in for Minecraft's textured quad GUI element: what is queued to be drawn. The pipeline and the scissor
 * are not kept: the draw context draws every pipeline alike, inside the scissor of the moment.
 */
public record class_11241(class_11231 textureSetup, Matrix3x2f pose, int x1, int y1, int x2, int y2,
                          float u1, float u2, float v1, float v2, int color) {
    public class_11241(RenderPipeline pipeline, class_11231 textureSetup, Matrix3x2f pose, int x1, int y1, int x2, int y2,
                       float u1, float u2, float v1, float v2, int color, Rectangle scissor) {
        this(textureSetup, pose, x1, y1, x2, y2, u1, u2, v1, v2, color);
    }
}
