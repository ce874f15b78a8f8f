/*
 * Mirrors each edit of the native password field into the web page. After every change it toggles
 * the show-password label and the submit button colour, stores the text on the controller, then
 * loads a javascript: URL that writes the text into the first element found by the controller's
 * fields script. That script and the assignment are wrapped in the functionStart and functionEnd
 * parameters.
 */
package app.autofill.otp;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import app.easypay.sdk.ResourceColors;
import app.easypay.sdk.ResourceIds;

public class PasswordTextWatcher implements TextWatcher {
    public final PasswordFormController controller;

    public PasswordTextWatcher(PasswordFormController controller) {
        this.controller = controller;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String passwordText = editable.toString();
        TextView textView = (TextView) controller.getActivity(controller).findViewById(ResourceIds.buttonShowPassword);
        Button button = (Button) controller.getActivity(controller).findViewById(ResourceIds.button_submit_password);
        // Empty text hides the show-password toggle and gives the submit button its inactive
        // colour; any text shows the toggle and uses the active colour.
        if (passwordText == null || passwordText.length() <= 0) {
            textView.setVisibility(8);
            button.setBackgroundColor(controller.getActivity(controller).getResources().
                    getColor(ResourceColors.inActive_state_submit_button));
        } else {
            textView.setVisibility(0);
            button.setBackgroundColor(controller.getActivity(controller).getResources().
                    getColor(ResourceColors.active_state_submit_button));
        }
        controller.setPassword(controller, passwordText);

        // Escape the text so it stays inside the quoted JS string
        String escapedText = passwordText.replace("\\", "\\\\").replace("'", "\\'");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(controller.getFieldsScript(controller));
        // The length check skips the assignment when the fields script matched no element, instead
        // of throwing in the page.
        stringBuilder.append("if(fields.length){fields[0].value='");
        stringBuilder.append(escapedText);
        stringBuilder.append("';};");
        passwordText = stringBuilder.toString();
        stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:");
        stringBuilder.append((String) controller.getParams(controller).get("functionStart"));
        // Resulting URL order is javascript:, functionStart, the fields script, the assignment,
        // then functionEnd.
        passwordText = stringBuilder.toString() + passwordText;
        stringBuilder = new StringBuilder();
        stringBuilder.append(passwordText);
        stringBuilder.append((String) controller.getParams(controller).get("functionEnd"));
        controller.getWebView(controller).loadUrl(stringBuilder.toString());
    }
}
