/*
 * Declares a single no-argument callback, onBackPressed, for code that reacts to a back press.
 */
package com.pridatec.android.sdk.interfaces;

public interface OnBackPressedListener {

    void onBackPressed();
}
