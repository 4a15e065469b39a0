package com.mojang.blaze3d.pipeline;

/** Stand-in for Blaze3D's render pipeline: only its name and how its texture's alpha is stored. */
public record RenderPipeline(String name, boolean premultipliedAlpha) {
}
