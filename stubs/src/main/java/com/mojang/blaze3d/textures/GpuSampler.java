package com.mojang.blaze3d.textures;

/** Stand-in for Blaze3D's sampler: how a texture is filtered when drawn. */
public record GpuSampler(FilterMode filter) {
}
