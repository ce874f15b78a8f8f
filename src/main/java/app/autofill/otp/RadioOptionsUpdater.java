/*
 * Runnable that shows the radio helper view and labels its two buttons with the option1 and
 * option2 values from the helper's options map.
 */
package app.autofill.otp;

import android.widget.TextView;

public class RadioOptionsUpdater implements Runnable
{
    public final PaymentPageHelper owner;

    public RadioOptionsUpdater(PaymentPageHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void run()
    {
        this.owner.controller.setViewVisible(app.autofill.otp.ResourceIds.radioHelper, Boolean.valueOf(true));
        // Both lookups are cast to TextView, so each radio id must resolve to a text view in the
        // activity's current layout.
        TextView textView = (TextView) this.owner.activity.findViewById(app.autofill.otp.ResourceIds.radio_button1);
        TextView textView2 = (TextView) this.owner.activity.findViewById(app.autofill.otp.ResourceIds.radio_button2);
        textView.setText((CharSequence) this.owner.options.get("option1"));
        textView2.setText((CharSequence) this.owner.options.get("option2"));
    }
}
