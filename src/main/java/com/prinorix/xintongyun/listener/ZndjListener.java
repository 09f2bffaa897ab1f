package com.prinorix.xintongyun.listener;

public interface ZndjListener {

    void startTemManagerPage();

    /**
     * Unlike startTemManagerPage, this call carries a count.
     */
    void startSUManagerPage(int count);
}
