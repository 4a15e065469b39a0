package net.minecraft;

/** Stand-in for Minecraft's chat HUD (a Mixin target of the mod; the stand-in draws no chat). */
public class class_338 {
}
