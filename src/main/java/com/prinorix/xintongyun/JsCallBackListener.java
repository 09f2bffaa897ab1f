package com.prinorix.xintongyun;

/**
 * What the page asks of the screen that hosts it through the bridge.
 */
public interface JsCallBackListener {
    /** Reloads the page that failed (or the screen's own page), e.g. from the error page. */
    void refreshPage();
}
