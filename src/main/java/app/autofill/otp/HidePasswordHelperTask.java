/*
 * Runnable that, when run, calls the fragment's a() with the password-helper resource id and
 * false, then asks the controller to hide the password helper.
 */
package app.autofill.otp;

import app.easypay.sdk.ResourceIds;

public class HidePasswordHelperTask implements Runnable {

    public final PasswordFormController controller;

    public HidePasswordHelperTask(PasswordFormController passwordFormController) {
        this.controller = passwordFormController;
    }

    @Override
    public void run() {
        controller.getFragment(controller).a(ResourceIds.passwordHelper,Boolean.valueOf(false));
        controller.hidePasswordHelper();
    }
}
