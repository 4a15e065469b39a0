package org.cef.browser;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;

import org.cef.CefClient;

/** Stand-in for JCEF's browser: keeps its URL and prints each page load and each script it is given to run. */
public final class CefBrowser {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int identifier = IDS.incrementAndGet();
    private final CefClient client;
    private volatile String url;

    public CefBrowser(CefClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public CefClient getClient() {
        return client;
    }

    public int getIdentifier() {
        return identifier;
    }

    public String getURL() {
        return url;
    }

    public void loadURL(String url) {
        this.url = url;
        report("load " + shorten(url));
    }

    public void setWindowlessFrameRate(int frameRate) {
    }

    /** No script runs here: it is printed, shortened. */
    public void executeJavaScript(String code, String url, int line) {
        report("script " + shorten(code));
    }

    public void report(String line) {
        class_310.method_1551().report("[browser " + identifier + "] " + line);
    }

    private static String shorten(String text) {
        return text.length() <= 256 ? text : text.substring(0, 256) + "...";
    }
}
