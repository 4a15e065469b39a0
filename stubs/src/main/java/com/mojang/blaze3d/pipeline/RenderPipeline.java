package com.mojang.blaze3d.pipeline;

/** Stand-in for Blaze3D's render pipeline: the stand-in draws every pipeline the same way. */
public final class RenderPipeline {
}
