/*
 * Fills MainActivity's two view fields from a root view, using the decor view when only the
 * activity is given. unbind clears them so the views aren't held after the screen ends, and it may
 * run only once.
 */
package com.prinorix.xintongyun;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * The binding of MainActivity's @BindView fields, in the form butterknife's processor gives it;
 * ButterKnife.bind(activity) finds it by name.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;
    // findRequiredViewAsType throws, naming the field, when the id is missing or the view has
    // another type.
    target.register_id = Utils.findRequiredViewAsType(source, R.id.register_id, "field 'register_id'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.register_id = null;
    target.mWebView = null;
  }
}
