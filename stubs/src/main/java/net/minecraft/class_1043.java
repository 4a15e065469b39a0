package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's texture backed by a native image. */
public final class class_1043 implements AutoCloseable {
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    /** Uploads the image; the stand-in draws from memory, so there is nothing to copy. */
    public void method_4524() {
    }

    public class_1011 image() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }
}
