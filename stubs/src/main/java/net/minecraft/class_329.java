package net.minecraft;

/** Stand-in for Minecraft's in-game HUD (a Mixin target of the mod). */
public class class_329 {
}
