/*
 * Wires the three bound view fields of TextViewHolder to views in the item layout when
 * ButterKnife.bind runs in the holder constructor, and nulls them again on unbind.
 */
package com.pridatec.ganglia.cricket.holders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pridatec.ganglia.cricket.release.R;

public class TextViewHolder_ViewBinding implements Unbinder {
  private TextViewHolder target;

  @UiThread
  public TextViewHolder_ViewBinding(TextViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is of another type, so holder creation
    // fails on a layout lacking any of the three.
    target.footerButtonView = Utils.findRequiredViewAsType(source, R.id.footerButtonView, "field 'footerButtonView'", ViewGroup.class);
    target.textButtonView = Utils.findRequiredViewAsType(source, R.id.textButtonView, "field 'textButtonView'", ViewGroup.class);
    target.messageText = Utils.findRequiredViewAsType(source, R.id.messageText, "field 'messageText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TextViewHolder target = this.target;
    // A second unbind throws, because the first clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.footerButtonView = null;
    target.textButtonView = null;
    target.messageText = null;
  }
}
