package org.cef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.browser.CefMessageRouter;

/** Stand-in for JCEF's client: the message routers added to it, shared by its browsers. */
public final class CefClient {
    private final List<CefMessageRouter> routers = new CopyOnWriteArrayList<>();

    public void addMessageRouter(CefMessageRouter router) {
        routers.add(router);
    }

    public List<CefMessageRouter> routers() {
        return routers;
    }
}
