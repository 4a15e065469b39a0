package net.minecraft;

/** Stand-in for Minecraft's typed character input. */
public record class_11905(int codepoint) {
}
