package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's texture setup: the texture to draw (the stand-in has one sampler). */
public record class_11231(GpuTextureView texture) {
    public static class_11231 method_70900(GpuTextureView texture, GpuSampler sampler) {
        return new class_11231(texture);
    }
}
