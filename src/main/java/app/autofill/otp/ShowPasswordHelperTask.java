/*
 * Runnable that calls the fragment's a() with the password-helper id and true, hides the autofill
 * helper button (8 is View.GONE), then has the controller show the password helper.
 */
package app.autofill.otp;

import app.easypay.sdk.ResourceIds;

public class ShowPasswordHelperTask implements Runnable {
    public final PasswordFormController controller;

    public ShowPasswordHelperTask(PasswordFormController passwordFormController) {
        this.controller = passwordFormController;
    }

    @Override
    public void run() {
        controller.getFragment(controller).a(ResourceIds.passwordHelper, Boolean.valueOf(true));
        controller.getActivity(controller).findViewById(ResourceIds.autoFillerHelperButton).setVisibility(8);
        controller.showPasswordHelper(controller);
    }
}
