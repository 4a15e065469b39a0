package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's draw context: paints at once into a BufferedImage of the GUI size, through the
 * JOML pose and the scissor stack. Items and the player model are drawn as plain placeholder boxes.
 */
public final class class_332 {
    public final RenderState field_59826 = new RenderState();
    public final ScissorStack field_44659 = new ScissorStack();

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);

    public class_332(BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setFont(class_327.FONT);
    }

    public int method_51421() {
        return image.getWidth();
    }

    public int method_51443() {
        return image.getHeight();
    }

    public Matrix3x2fStack method_51448() {
        return pose;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        use(pose);
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        use(pose);
        if (shadow) {
            graphics.setColor(new Color((color & 0xFF000000) | (color & 0xFCFCFC) >> 2, true));
            graphics.drawString(text, x + 1, y + 8);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, y + 7);
        return x + textRenderer.method_1727(text);
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        method_51433(textRenderer, text, x, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of a texture of the given size into the box, tinted. */
    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        BufferedImage source = class_310.method_1551().method_1531().image(texture);
        if (source == null) {
            // An unknown texture gives a flat box here, where Minecraft draws its checkered
            // missing texture.
            method_25294(x, y, x + width, y + height, 0xFFF800F8);
            return;
        }
        float scaleX = source.getWidth() / (float) textureWidth;
        float scaleY = source.getHeight() / (float) textureHeight;
        quad(pose, source, x, y, x + width, y + height, Math.round(u * scaleX), Math.round(v * scaleY),
                Math.round((u + regionWidth) * scaleX), Math.round((v + regionHeight) * scaleY), color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        field_44659.push(new Rectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public void method_44380() {
        field_44659.pop();
    }

    /** An item: a 16 x 16 placeholder box coloured after the item's id. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack.method_7960()) {
            return;
        }
        int color = 0xFF000000 | stack.method_7909().id().hashCode() & 0xFFFFFF;
        method_25294(x, y, x + 16, y + 16, 0xFF101010);
        method_25294(x + 1, y + 1, x + 15, y + 15, color);
    }

    /** A player model: a placeholder box filling the given area. */
    public void method_70856(class_10055 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraAngle,
                             int x1, int y1, int x2, int y2) {
        Matrix3x2f identity = new Matrix3x2f();
        // Scale, translation, rotations and the current pose are ignored; the box is drawn in
        // plain GUI coordinates.
        use(identity);
        graphics.setColor(new Color(0xFF1F6F8B, true));
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    private void quad(Matrix3x2f matrix, BufferedImage source, int x1, int y1, int x2, int y2, int sx1, int sy1, int sx2, int sy2, int color) {
        BufferedImage tinted = source;
        if (color != 0xFFFFFFFF) {
            float[] scales = {(color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F};
            BufferedImage argb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.getGraphics().drawImage(source, 0, 0, null);
            tinted = new RescaleOp(scales, new float[4], null).filter(argb, null);
        }
        use(matrix);
        graphics.drawImage(tinted, x1, y1, x2, y2, sx1, sy1, sx2, sy2, null);
    }

    private void use(Matrix3x2f matrix) {
        graphics.setTransform(new AffineTransform());
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setClip(field_44659.method_70863());
        graphics.setTransform(new AffineTransform(matrix.m00, matrix.m01, matrix.m10, matrix.m11, matrix.m20, matrix.m21));
    }

    /**
     * Stand-in for the GUI render state: elements added to it are drawn at once. Premultiplied textures are
     * drawn as straight ones: the only ones here are the stand-in browser's blank textures.
     */
    public final class RenderState {
        public void method_71996(class_11241 element) {
            BufferedImage texture = element.textureSetup().texture().image();
            quad(element.pose(), texture, element.x1(), element.y1(), element.x2(), element.y2(),
                    Math.round(element.u1() * texture.getWidth()), Math.round(element.v1() * texture.getHeight()),
                    Math.round(element.u2() * texture.getWidth()), Math.round(element.v2() * texture.getHeight()), element.color());
        }
    }

    /** Stand-in for the scissor stack: each area is cut by the one below it. */
    public static final class ScissorStack {
        private final Deque<Rectangle> areas = new ArrayDeque<>();

        void push(Rectangle area) {
            areas.push(areas.isEmpty() ? area : area.intersection(areas.peek()));
        }

        void pop() {
            areas.pop();
        }

        public Rectangle method_70863() {
            return areas.peek();
        }
    }
}
