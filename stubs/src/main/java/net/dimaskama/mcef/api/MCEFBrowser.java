package net.dimaskama.mcef.api;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;

import org.cef.browser.CefBrowser;

/**
 * Stand-in for MCEF's browser: no page is rendered. It keeps its URL and size, prints the input it gets,
 * and shows a blank texture of its size (transparent or white) once a page other than about:blank is loaded.
 */
public final class MCEFBrowser implements AutoCloseable {
    private final CefBrowser browser;
    private final boolean transparent;
    private volatile boolean closed;
    private GpuTextureView texture;

    MCEFBrowser(CefBrowser browser, boolean transparent) {
        this.browser = browser;
        this.transparent = transparent;
        resize(1, 1);
    }

    public CefBrowser getCefBrowser() {
        return browser;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized void resize(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (!transparent) {
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
        }
        texture = new GpuTextureView(image);
    }

    public synchronized GpuTextureView getTextureView() {
        String url = browser.getURL();
        return closed || url == null || "about:blank".equals(url) ? null : texture;
    }

    /**
     * Focus and mouse moves are dropped without a report, and other input is only printed; MCEF
     * passes all of it to Chromium.
     */
    public void setFocus(boolean focused) {
    }

    public void onMouseMoved(int x, int y) {
    }

    public void onMouseClicked(class_11909 click, boolean doubled) {
        input("mouse down " + (int) click.comp_4798() + "," + (int) click.comp_4799() + " button " + click.method_74245());
    }

    public void onMouseReleased(class_11909 click) {
        input("mouse up " + (int) click.comp_4798() + "," + (int) click.comp_4799() + " button " + click.method_74245());
    }

    public void onMouseScrolled(int x, int y, double amount) {
        input("scroll " + x + "," + y + " " + amount);
    }

    public void onKeyPressed(class_11908 input) {
        input("key down " + input.comp_4795());
    }

    public void onKeyReleased(class_11908 input) {
        input("key up " + input.comp_4795());
    }

    public void onCharTyped(class_11905 input) {
        input("char " + Character.toString(input.codepoint()));
    }

    @Override
    public void close() {
        closed = true;
    }

    private void input(String event) {
        browser.report("input " + event);
    }
}
