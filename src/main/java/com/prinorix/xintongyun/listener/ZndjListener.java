package com.prinorix.xintongyun.listener;

public interface ZndjListener {

    void startTemManagerPage();

    /**
     * Unlike startTemManagerPage, this call carries a tab position.
     */
    void startSUManagerPage(int tabPosition);
}
