/*
 * Runnable that makes the proceed button visible through the submit helper's controller, so the
 * change can be queued as a task.
 */
package app.autofill.otp;

public class ProceedRunnable implements Runnable
{
    public final SubmitHelper owner;

    public ProceedRunnable(SubmitHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void run()
    {
        this.owner.controller.setViewVisible(app.autofill.otp.ResourceIds.buttonProceed, Boolean.valueOf(true));
    }
}
