package net.minecraft;

/** Stand-in for Minecraft's loaded texture contents: an image and its metadata (splash logo Mixin only). */
public record class_10539(class_1011 image, class_1084 metadata) {
}
