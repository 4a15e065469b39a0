package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for Minecraft's GUI render pipelines: textured quads, straight or premultiplied alpha. */
public final class class_10799 {
    public static final RenderPipeline field_56883 = new RenderPipeline();
    public static final RenderPipeline field_59968 = new RenderPipeline();

    private class_10799() {
    }
}
