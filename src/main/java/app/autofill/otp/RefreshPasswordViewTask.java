/*
 * Runnable that restyles the password field with the active submit colour, sets the show-password
 * label text from the controller, and moves the cursor to the end when the field holds as many
 * characters as the stored password.
 */
package app.autofill.otp;

import android.widget.TextView;

import app.easypay.sdk.ResourceColors;
import app.easypay.sdk.ResourceIds;

public class RefreshPasswordViewTask implements Runnable {

    public final PasswordFormController controller;

    public RefreshPasswordViewTask(PasswordFormController passwordFormController) {
        this.controller = passwordFormController;
    }

    @Override
    public void run() {
        TextView showPasswordButton = (TextView) controller.getActivity(controller).findViewById(ResourceIds.buttonShowPassword);
        controller.getPasswordField(controller).setTextColor(controller.getActivity(controller).getResources().getColor(ResourceColors.active_state_submit_button));
        showPasswordButton.setText(controller.getShowPasswordLabel(controller));
        // Comparing lengths keeps setSelection within the field's text, since an index past the
        // end would throw.
        if (controller.getPasswordField(controller).getText().length() == controller.getPassword(controller).length()) {
            controller.getPasswordField(controller).setSelection(controller.getPassword(controller).length());
        }
    }
}
