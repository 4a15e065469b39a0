package com.mojang.blaze3d.textures;

/** Stand-in for Blaze3D's sampler: the stand-in draws every texture with bilinear filtering. */
public final class GpuSampler {
}
