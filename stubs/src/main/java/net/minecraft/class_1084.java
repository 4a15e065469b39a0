package net.minecraft;

/** Stand-in for Minecraft's texture resource metadata (named by the splash logo Mixin only). */
public record class_1084(boolean blur, boolean clamp, class_12253 mipmap, float alphaCutoff) {
}
