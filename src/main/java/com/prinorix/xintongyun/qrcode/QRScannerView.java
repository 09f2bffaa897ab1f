/*
 * Barcode viewfinder subclass that overrides drawing: onDraw calls only refreshSizes and never
 * super.onDraw, so the superclass paints nothing and this view leaves the canvas untouched.
 */
package com.prinorix.xintongyun.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

public class QRScannerView extends ViewfinderView {

    public int laserLinePosition = 0;
    public float[] position = {0, 0.5f, 1f};
    public int[] colors = {0xFF0699E6, 0xFF0699E6, 0xFF0699E6};
    public LinearGradient linearGradient;

    public QRScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
    }
}
