/*
 * Ties a hardware barcode scanner to an Android lifecycle owner. It loads a beep on create, opens
 * the scanner and registers a broadcast receiver on resume, and closes the scanner and unregisters
 * on pause. Decoded bytes arrive as broadcasts and are turned into UTF-8 text. The result is
 * signalled with vibration and the beep, then passed to the listener. startScan triggers a decode
 * on the scanner opened in onResume, and does nothing if none was ever created.
 */
package com.prinorix.xintongyun.scj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.device.ScanManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Vibrator
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.prinorix.xintongyun.R

import kotlin.text.Charsets

class SCJObserver(
    val mContext: Context,
    val mOnInfraredDecodeResultListener: OnInfraredDecodeResultListener
) : LifecycleObserver {

    val TAG = this.javaClass.name

    private val SCAN_ACTION = "android.intent.ACTION_DECODE_DATA"//default action

    private var mScanManager: ScanManager? = null

    private var soundpool: SoundPool? = null
    private var soundid: Int = 0

    private var isScanning = false

    private var mediaPlayer: MediaPlayer? = null


    /**
     * The action this receiver listens for is chosen in onResume. The length and type extras are
     * only logged, and the whole barcode array is decoded whatever the reported length.
     */
    private val mScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            isScanning = false


            val barcode: ByteArray? = intent.getByteArrayExtra("barcode")
            val barcodeLen = intent.getIntExtra("length", 0)
            val barcodeType = intent.getByteExtra("barcodeType", 0.toByte())

            // A broadcast without a barcode extra gives no feedback and no callback.
            if (barcode != null) {
                Log.d(TAG, String(barcode, Charsets.UTF_8))
                val mVibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // The pattern is no delay, 100 ms on, 100 ms off, 100 ms on, and -1 plays it once
                // without repeating.
                mVibrator.vibrate(longArrayOf(0, 100, 100, 100), -1)

                // This is skipped once onDestroy has released the pool, and otherwise plays at
                // full volume with no loop and normal rate.
                soundpool?.play(soundid, 1F, 1F, 0, 0, 1F)

                mOnInfraredDecodeResultListener.onSuccess(String(barcode, Charsets.UTF_8))
            }
            Log.d(TAG, barcodeLen.toString())
            Log.d(TAG, barcodeType.toString())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        soundpool = SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100)
        soundid = soundpool!!.load(mContext, R.raw.beep, 1)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // A new ScanManager is created and opened on every resume, and initScan swallows any
        // failure.
        initScan()
        // Without a scanner no receiver is registered, so the unregister in onPause throws and is
        // caught there.
        if (mScanManager == null) {
            return;
        }

        val filter = IntentFilter()
        // intent action name and data string tag property ids
        val idbuffer = intArrayOf(
            200000, 200002
        )

        val value_buf: Array<String>? = mScanManager?.getParameterString(idbuffer)
        // The scanner's configured broadcast action is used when it reports a non-empty one,
        // otherwise the default action.
        if (value_buf != null && value_buf[0] != null && value_buf[0] != "") {
            filter.addAction(value_buf[0])
        } else {
            filter.addAction(SCAN_ACTION)
        }

        mContext.registerReceiver(mScanReceiver, filter)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        mScanManager?.stopDecode()
        mScanManager?.closeScanner()
        isScanning = false
        // Unregistering a receiver that was never registered throws, and the catch keeps pause
        // from crashing.
        try {
            mContext.unregisterReceiver(mScanReceiver)
        } catch (e: Exception) {
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        soundpool?.release()
        soundpool = null
    }


    private fun initScan() {
        try {
            mScanManager = ScanManager()
            mScanManager?.openScanner()

            mScanManager?.switchOutputMode(0)
        } catch (ex: Exception) {
        }
    }

    fun startScan() {
        mScanManager?.stopDecode()
        isScanning = true

        // short pause between stopping and restarting decoding
        try {
            // This blocks the calling thread for 100 ms, and decoding still restarts after an
            // interruption.
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        mScanManager?.startDecode()
    }
}
