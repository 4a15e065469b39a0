package net.minecraft;

/** Stand-in for Minecraft's render tick counter: how far the frame is into the current 50 ms tick. */
public final class class_9779 {
    private volatile long lastTickNanos = System.nanoTime();

    void ticked() {
        lastTickNanos = System.nanoTime();
    }

    public float method_60637(boolean ignoreFreeze) {
        return Math.min(1.0F, (System.nanoTime() - lastTickNanos) / 50_000_000.0F);
    }
}
