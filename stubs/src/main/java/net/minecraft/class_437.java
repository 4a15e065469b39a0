package net.minecraft;

/** Stand-in for Minecraft's screen: size, text renderer and the input and lifecycle hooks the host calls. */
public abstract class class_437 {
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
    }

    /** The host's part of opening the screen. */
    final void init(int width, int height) {
        field_22793 = class_310.method_1551().field_1772;
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    /**
     * Only stores the size; Minecraft also re-runs init.
     */
    public void method_25410(int width, int height) {
        field_22789 = width;
        field_22790 = height;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public void method_16014(double mouseX, double mouseY) {
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Escape closes the screen. */
    public boolean method_25404(class_11908 input) {
        // Minecraft checks that the screen allows closing on Escape and calls its own close
        // method; this does neither.
        if (input.comp_4795() == 256) {
            class_310.method_1551().method_1507(null);
            return true;
        }
        return false;
    }

    public boolean method_16803(class_11908 input) {
        return false;
    }

    public boolean method_25400(class_11905 input) {
        return false;
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }
}
