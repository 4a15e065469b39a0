package org.cef.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;

/** Stand-in for JCEF's message router: the page's query function name and the handlers that answer it. */
public final class CefMessageRouter {
    private final CefMessageRouterConfig config;
    private final List<CefMessageRouterHandler> handlers = new CopyOnWriteArrayList<>();

    private CefMessageRouter(CefMessageRouterConfig config) {
        this.config = config;
    }

    public static CefMessageRouter create(CefMessageRouterConfig config) {
        return new CefMessageRouter(config);
    }

    public void addHandler(CefMessageRouterHandler handler, boolean first) {
        if (first) {
            handlers.addFirst(handler);
        } else {
            handlers.add(handler);
        }
    }

    public CefMessageRouterConfig config() {
        return config;
    }

    /** Delivers a query of the page's main frame to the handlers until one takes it; false when none does. */
    public boolean route(CefBrowser browser, long queryId, String request, CefQueryCallback callback) {
        for (CefMessageRouterHandler handler : handlers) {
            if (handler.onQuery(browser, new CefFrame(true), queryId, request, false, callback)) {
                return true;
            }
        }
        return false;
    }

    public static final class CefMessageRouterConfig {
        public final String jsQueryFunction;
        public final String jsCancelFunction;

        public CefMessageRouterConfig(String jsQueryFunction, String jsCancelFunction) {
            this.jsQueryFunction = jsQueryFunction;
            this.jsCancelFunction = jsCancelFunction;
        }
    }
}
