package net.dimaskama.mcef.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;

/**
 * Stand-in for MCEF's API: no Chromium is downloaded or started. initialize() completes at once with the API,
 * whose browsers share one CEF client, as MCEF's do.
 */
public final class MCEFApi {
    private static final MCEFApi INSTANCE = new MCEFApi();

    private final CefClient client = new CefClient();
    private final List<MCEFBrowser> browsers = new CopyOnWriteArrayList<>();

    private MCEFApi() {
    }

    public static Initialization initialize() {
        return new Initialization(CompletableFuture.completedFuture(INSTANCE));
    }

    public MCEFBrowser createBrowser(String url, boolean transparent) {
        MCEFBrowser browser = new MCEFBrowser(new CefBrowser(client, url), transparent);
        browsers.add(browser);
        browser.getCefBrowser().report("created " + (transparent ? "transparent " : "") + "browser at " + url);
        return browser;
    }

    /** The start's part: the open browser that a page's bridge query comes from (the newest transparent one). */
    public static MCEFBrowser hudBrowser() {
        return INSTANCE.browsers.reversed().stream().filter(browser -> browser.isTransparent() && !browser.isClosed())
                .findFirst().orElse(null);
    }

    public enum Stage {
        DOWNLOADING,
        EXTRACTING,
        INSTALL,
        INITIALIZING,
        DONE
    }

    /** Stand-in for MCEF's initialization progress. */
    public static final class Initialization {
        private final CompletableFuture<MCEFApi> future;

        Initialization(CompletableFuture<MCEFApi> future) {
            this.future = future;
        }

        public CompletableFuture<MCEFApi> getFuture() {
            return future;
        }

        public Stage getStage() {
            return future.isDone() ? Stage.DONE : Stage.INITIALIZING;
        }

        public float getPercentage() {
            return future.isDone() ? 100.0F : -1.0F;
        }
    }
}
