/*
 * Builds the scanner screen and binds its views. Each lifecycle and key event is forwarded to
 * CaptureManager and DecoratedBarcodeView, and most of these forwards check isInitialized first,
 * so calls that come before initData are skipped. The flash toggle keeps its own on/off flag
 * rather than reading the torch state. Both exit buttons release FlashlightUtils before finishing.
 */
package com.prinorix.xintongyun.qrcode

import android.Manifest
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.core.app.ActivityCompat

import com.blankj.utilcode.util.FlashlightUtils
import com.prinorix.xintongyun.R
import com.prinorix.xintongyun.activity.BaseActivity
import com.prinorix.xintongyun.util.AnimationUtil
import com.gyf.immersionbar.ImmersionBar
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Scanner screen where CaptureManager drives decoding on the DecoratedBarcodeView, with the
 * caller's IntentIntegrator options. The torch goes through the scanner's own camera.
 */
class QRActivity : BaseActivity(), DecoratedBarcodeView.TorchListener {
    private lateinit var captureManager: CaptureManager
    private lateinit var decoratedBarcodeView: DecoratedBarcodeView

    /**
     * Starts false and flips on each accepted flight() tap. The torch callbacks never update it,
     * so it only reflects taps.
     */
    private var flashLightStatus: Boolean = false

    /**
     * These are assigned in initData, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var close: ImageView
    lateinit var scanWave: ImageView
    lateinit var textView4: View
    lateinit var flight: View
    lateinit var below_back: View
    lateinit var flashlight: View
    lateinit var open_light: View

    override fun getLayoutId(): Int {
        return R.layout.activity_qr
    }

    override fun initData() {
        super.initData()
        close = findViewById(R.id.close)
        scanWave = findViewById(R.id.scan_wave)
        textView4 = findViewById(R.id.textView4)
        flight = findViewById(R.id.flight)
        below_back = findViewById(R.id.below_back)
        flashlight = findViewById(R.id.flashlight)
        open_light = findViewById(R.id.open_light)
        decoratedBarcodeView = findViewById(R.id.decoratedBarcodeView)
        // The scanner view must be found before CaptureManager is built. initializeFromIntent
        // reads the scan options from the launching intent, and null means there is no saved state
        // to restore.
        captureManager = CaptureManager(this, decoratedBarcodeView)
        captureManager.initializeFromIntent(intent, null)
        // Scanning starts here, and CaptureManager itself handles the decoded result.
        captureManager.decode()
        // Torch events are reported to this activity, but both handlers below are empty.
        decoratedBarcodeView.setTorchListener(this)

    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .init()
    }

    override fun setListener() {
        super.setListener()
        close.setOnClickListener { close() }
        below_back.setOnClickListener { below_back() }
        flight.setOnClickListener { flight() }
    }

    override fun initView() {
        super.initView()


        val translateAnimator =
            AnimationUtil.animationFromTopToBottom(this, scanWave, null)
        // An INFINITE repeat count keeps the scan line sweeping for as long as the animator runs.
        translateAnimator.repeatCount = ValueAnimator.INFINITE
    }

    fun close() {
        // Releases FlashlightUtils before leaving; below_back does exactly the same.
        FlashlightUtils.destroy()
        finish()
    }

    fun below_back() {
        FlashlightUtils.destroy()
        finish()
    }

    fun flight() {
        // The toggle only acts when a flash is reported; otherwise the tap changes nothing.
        // Example: flag false, tap → true, torch on and the opened icon shown; tap again → false,
        // torch off and the closed icon shown.
        if (FlashlightUtils.isFlashlightEnable()) {
            flashLightStatus = !flashLightStatus
            if (flashLightStatus) decoratedBarcodeView.setTorchOn() else decoratedBarcodeView.setTorchOff()
            if (flashLightStatus) {
                open_light.background = resources.getDrawable(R.mipmap.scan_light_opened)
            } else {
                open_light.background = resources.getDrawable(R.mipmap.scan_open_light)
            }
        }
    }

    /**
     * 开启拍照权限
     */
    private fun myRequestPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        ActivityCompat.requestPermissions(
            this,
            permissions,
            1
        )
    }

    override fun onResume() {
        super.onResume()
        // Skipped if initData hasn't run; onPause and onDestroy guard the same way.
        if (::captureManager.isInitialized) {
            captureManager.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::captureManager.isInitialized) {
            captureManager.onPause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::captureManager.isInitialized) {
            captureManager.onDestroy()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // There is no isInitialized check here, so this relies on initData having already set
        // captureManager.
        captureManager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (::decoratedBarcodeView.isInitialized) {
            // The barcode view sees each key first, and only keys it doesn't consume reach the
            // default handling.
            return (decoratedBarcodeView.onKeyDown(keyCode, event)
                    || super.onKeyDown(keyCode, event))
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Both handlers are empty, so torch changes the view reports don't touch flashLightStatus or
     * the icon.
     */
    override fun onTorchOn() {
    }

    override fun onTorchOff() {
    }
}
