package net.minecraft;

/** Stand-in for Minecraft's resource manager (named by the splash logo Mixin only). */
public interface class_3300 {
}
