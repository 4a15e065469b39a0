package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's custom model data component. */
public record class_9280(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
}
