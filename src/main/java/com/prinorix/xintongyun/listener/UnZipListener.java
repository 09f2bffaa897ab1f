/*
 * Single no-argument callback signalling that an unzip operation has finished.
 */
package com.prinorix.xintongyun.listener;

public interface UnZipListener {

    void unZipFinished();
}
