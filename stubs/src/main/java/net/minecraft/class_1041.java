package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Minecraft's window: a real GLFW window, hidden and with no client API, so that the mod's
 * GLFW calls act on it. The keys held are kept here, fed by the start (a hidden window gets no key events).
 */
public final class class_1041 {
    private final long handle;
    private final int width;
    private final int height;
    private final int scale;
    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

    public class_1041(int width, int height, int scale) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: is there an X display (xvfb-run)?");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        this.handle = GLFW.glfwCreateWindow(width, height, "Minecraft", MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) {
            throw new IllegalStateException("GLFW could not create the window");
        }
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public int method_4486() {
        return width / scale;
    }

    public int method_4502() {
        return height / scale;
    }

    public long method_4490() {
        return handle;
    }

    public void setKey(int key, boolean down) {
        if (down) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
    }

    boolean isKeyHeld(int key) {
        return heldKeys.contains(key);
    }
}
