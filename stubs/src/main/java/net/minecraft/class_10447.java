package net.minecraft;

/** Stand-in for Minecraft's missing item model: what an unknown model id resolves to. */
public final class class_10447 {
}
