package net.minecraft;

/** Stand-in for the Minecraft enum that the splash logo Mixin hands to class_1084 (named there only). */
public enum class_12253 {
    field_64077
}
