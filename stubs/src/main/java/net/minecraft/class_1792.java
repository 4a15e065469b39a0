package net.minecraft;

/** Stand-in for Minecraft's item: its identifier and stack size. */
public record class_1792(class_2960 id, int maxCount) {
}
