package com.mojang.brigadier;

/** Stand-in for Brigadier's message: text that can be shown. */
public interface Message {
    String getString();
}
