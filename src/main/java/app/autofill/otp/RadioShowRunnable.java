/*
 * Runnable that sets the radio helper view visible through the payment page helper's controller,
 * the same effect as RadioEnableRunnable.
 */
package app.autofill.otp;

public class RadioShowRunnable implements Runnable
{
    public final PaymentPageHelper owner;

    public RadioShowRunnable(PaymentPageHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void run()
    {
        this.owner.controller.setViewVisible(app.autofill.otp.ResourceIds.radioHelper, Boolean.valueOf(true));
    }
}
