package org.cef.browser;

/** Stand-in for JCEF's frame: whether it is the page's main frame. */
public record CefFrame(boolean isMain) {
}
