package com.mojang.blaze3d.textures;

import java.awt.image.BufferedImage;

/** Stand-in for Blaze3D's texture view: here an image in memory. */
public record GpuTextureView(BufferedImage image) {
}
