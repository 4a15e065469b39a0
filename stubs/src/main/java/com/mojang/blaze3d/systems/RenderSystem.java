package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.class_310;

/** Stand-in for Blaze3D's render system: the render thread is the client thread; one sampler serves every filter. */
public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return class_310.method_1551().isOnThread();
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static final class SamplerCache {
        private final GpuSampler sampler = new GpuSampler();

        public GpuSampler method_75294(FilterMode filter) {
            return sampler;
        }
    }
}
