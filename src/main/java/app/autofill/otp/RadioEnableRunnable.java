/*
 * Runnable that shows the radio helper view through the payment page helper's controller when it
 * runs.
 */
package app.autofill.otp;

public class RadioEnableRunnable implements Runnable
{
    public final PaymentPageHelper owner;

    public RadioEnableRunnable(PaymentPageHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void run()
    {
        this.owner.controller.setViewVisible(app.autofill.otp.ResourceIds.radioHelper, Boolean.valueOf(true));
    }
}
