/*
 * Gives typed access to the cancel and go2Open text views of the position_dialog_layout layout.
 * Both inflate overloads end in bind, which finds each child by ID and builds the binding only
 * after every lookup succeeds, so the held views are never null.
 */
package com.prinorix.xintongyun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prinorix.xintongyun.R;

public final class PositionDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView go2Open;

  private PositionDialogLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView cancel,
      @NonNull TextView go2Open) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.go2Open = go2Open;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PositionDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given here, so the root's layout attributes stay unresolved until the caller
    // attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PositionDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and then added by hand, keeping parent-derived layout
    // parameters while this method decides on attaching.
    View root = inflater.inflate(R.layout.position_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PositionDialogLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in order, cancel before go2Open; the first one missing breaks out with id naming
    // it, and that ID goes into the exception text.
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.go2_open;
      TextView go2Open = ViewBindings.findChildViewById(rootView, id);
      if (go2Open == null) {
        break missingId;
      }

      // The root has to be a RelativeLayout, or this cast throws.
      return new PositionDialogLayoutBinding((RelativeLayout) rootView, cancel, go2Open);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
