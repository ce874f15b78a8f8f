/*
 * Dialog subclass whose only constructor passes a null context to Dialog.
 */
package app.autofill.otp;

import android.app.Dialog;

public class PlaceholderDialog extends Dialog {
  protected PlaceholderDialog() {
    super(null);
  }
}
