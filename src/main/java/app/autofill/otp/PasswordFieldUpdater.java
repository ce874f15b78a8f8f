/*
 * Runnable that restyles the helper's password field with the active submit colour and sets the
 * show-password button's text from the helper. It moves the cursor to the end only when the field
 * holds as many characters as the stored password, for example both of length 8.
 */
package app.autofill.otp;

import android.widget.TextView;

public class PasswordFieldUpdater implements Runnable
{
    public final NetBankingHelper owner;

    public PasswordFieldUpdater(NetBankingHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void run()
    {
        // The cast requires the view under buttonShowPassword in the helper's activity to be a
        // TextView.
        TextView textView = (TextView) NetBankingHelper.getActivity(this.owner).findViewById(app.autofill.otp.ResourceIds.buttonShowPassword);
        NetBankingHelper.getPasswordField(this.owner).setTextColor(NetBankingHelper.getActivity(this.owner).getResources().getColor(app.autofill.otp.ResourceColors.active_state_submit_button));
        textView.setText(NetBankingHelper.getShowPasswordText(this.owner));
        // Keep the cursor at the end once the whole value is in the field.
        if (NetBankingHelper.getPasswordField(this.owner).getText().length() == NetBankingHelper.getPassword(this.owner).length()) {
            NetBankingHelper.getPasswordField(this.owner).setSelection(NetBankingHelper.getPassword(this.owner).length());
        }
    }
}
