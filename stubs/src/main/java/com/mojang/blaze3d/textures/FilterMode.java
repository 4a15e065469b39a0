package com.mojang.blaze3d.textures;

/** Stand-in for Blaze3D's texture filter mode. */
public enum FilterMode {
    LINEAR
}
