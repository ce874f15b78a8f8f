/*
 * Connects the two bound view fields of GifViewHolder to views in the item layout when
 * ButterKnife.bind runs in the holder constructor, and nulls them on unbind.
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

public class GifViewHolder_ViewBinding implements Unbinder {
  private GifViewHolder target;

  @UiThread
  public GifViewHolder_ViewBinding(GifViewHolder target, View source) {
    this.target = target;

    // Throws if the id is absent or the view has a different type, so a layout missing either view
    // fails when the holder is created.
    target.footerButtonView = Utils.findRequiredViewAsType(source, R.id.footerButtonView, "field 'footerButtonView'", ViewGroup.class);
    target.messageText = Utils.findRequiredViewAsType(source, R.id.messageText, "field 'messageText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GifViewHolder target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.footerButtonView = null;
    target.messageText = null;
  }
}
