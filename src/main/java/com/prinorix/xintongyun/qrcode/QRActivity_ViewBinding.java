/*
 * Binds the QR screen's views to a QRActivity. The constructor looks up each required view under a
 * root view, stores it in the activity's fields, and attaches debounced click listeners that call
 * the activity's close, below_back and flight methods. unbind undoes this once, clearing the
 * fields and listeners.
 */
package com.prinorix.xintongyun.qrcode;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prinorix.xintongyun.R;

public class QRActivity_ViewBinding implements Unbinder {
  private QRActivity target;

  private View closeView;

  private View belowBackView;

  private View flashlightView;

  /**
   * Uses the window's decor view as the root, so the activity's layout must already be set or
   * every lookup fails.
   */
  public QRActivity_ViewBinding(QRActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public QRActivity_ViewBinding(final QRActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the description string becomes part of that
    // error message.
    view = Utils.findRequiredView(source, R.id.close, "field 'close' and method 'close'");
    target.close = Utils.castView(view, R.id.close, "field 'close'", ImageView.class);
    // The view is kept so that unbind can remove its listener after the activity's field is
    // cleared.
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    target.scanWave = Utils.findRequiredViewAsType(source, R.id.scan_wave, "field 'scanWave'", ImageView.class);
    target.textView4 = Utils.findRequiredView(source, R.id.textView4, "field 'textView4'");
    target.flight = Utils.findRequiredView(source, R.id.flight, "field 'flight'");
    view = Utils.findRequiredView(source, R.id.below_back, "field 'below_back' and method 'below_back'");
    target.below_back = view;
    belowBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.below_back();
      }
    });
    // Clicks on the flashlight view go to flight(), not to a method named flashlight.
    view = Utils.findRequiredView(source, R.id.flashlight, "field 'flashlight' and method 'flight'");
    target.flashlight = view;
    flashlightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.flight();
      }
    });
    target.open_light = Utils.findRequiredView(source, R.id.open_light, "field 'open_light'");
  }

  @Override
  public void unbind() {
    QRActivity target = this.target;
    // Because target is set to null just below, a second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.close = null;
    target.scanWave = null;
    target.textView4 = null;
    target.flight = null;
    target.below_back = null;
    target.flashlight = null;
    target.open_light = null;

    // Removing each listener drops the inner class's reference back to the activity.
    closeView.setOnClickListener(null);
    closeView = null;
    belowBackView.setOnClickListener(null);
    belowBackView = null;
    flashlightView.setOnClickListener(null);
    flashlightView = null;
  }
}
