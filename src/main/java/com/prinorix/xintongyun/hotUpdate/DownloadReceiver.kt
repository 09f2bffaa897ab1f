/*
 * Declares a broadcast receiver whose onReceive body is empty, so any broadcast it gets has no
 * effect.
 */
package com.prinorix.xintongyun.hotUpdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadReceiver : BroadcastReceiver() {
    /**
     * Both context and intent are nullable here, and neither is read.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
