package net.minecraft;

/** Stand-in for Minecraft's input utilities: whether a key is held in the window. */
public final class class_3675 {
    private class_3675() {
    }

    public static boolean method_15987(class_1041 window, int key) {
        return window.isKeyHeld(key);
    }
}
