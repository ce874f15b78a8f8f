/*
 * Runnable posted by PageLoadClient that hides the radio helper view, reaching the payment page
 * helper's controller through the client's owner.
 */
package app.autofill.otp;

public class RadioDisableRunnable implements Runnable
{
    public final PageLoadClient owner;

    public RadioDisableRunnable(PageLoadClient client)
    {
        this.owner = client;
    }

    @Override
    public void run()
    {
        this.owner.owner.controller.setViewVisible(app.autofill.otp.ResourceIds.radioHelper, Boolean.valueOf(false));
    }
}
