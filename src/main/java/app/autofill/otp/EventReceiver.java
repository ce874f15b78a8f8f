/*
 * Routes broadcasts to a NetBankingHelper by their eventName extra. The two activation events
 * activate the helper with the data0 extra and log it under the config's id. The other events log
 * a step or call the matching static hook on the helper. Intents without extras or without
 * eventName are ignored, as are names not listed in the switch.
 */
package app.autofill.otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class EventReceiver extends BroadcastReceiver
{
    public final NetBankingHelper owner;

    public EventReceiver(NetBankingHelper helper)
    {
        this.owner = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String string;
        Bundle extras = intent.getExtras();
        // The assignment inside the condition reads eventName only once extras is known to be
        // non-null, and the null check matters because switching on a null String throws.
        if (extras != null && (string = extras.getString("eventName")) != null) {
            switch (string) {
                // Both activation events take the same steps; data0 is null when the extra is
                // absent, and it is passed on as is.
                case "activateNetBankingHelper":
                    this.owner.activate(extras.getString("data0"));
                    NetBankingHelper.getEventLogger(this.owner).logEvent("activated", (String) NetBankingHelper.getConfig(this.owner).get("id"));
                    break;
                case "activatePasswordHelper":
                    this.owner.activate(extras.getString("data0"));
                    NetBankingHelper.getEventLogger(this.owner).logEvent("activated", (String) NetBankingHelper.getConfig(this.owner).get("id"));
                    break;
                case "userIdInputHelper":
                    NetBankingHelper.getEventLogger(this.owner).logEvent("negtbanking userid", (String) NetBankingHelper.getConfig(this.owner).get("id"));
                    break;
                case "confirmhelper":
                    NetBankingHelper.onConfirmHelper(this.owner);
                    break;
                case "nbConfirmSubmit":
                    NetBankingHelper.onConfirmSubmit(this.owner);
                    break;
                // Login submit calls the helper's own hook first, then runs the config's
                // submitLogin script with the same key as its name.
                case "nbLoginSubmit":
                    NetBankingHelper.onLoginSubmit(this.owner);
                    NetBankingHelper helper = this.owner;
                    NetBankingHelper.runScript(helper, (String) NetBankingHelper.getConfig(helper).get("submitLogin"), "submitLogin");
                    break;
                case "submitPassword":
                    NetBankingHelper.onSubmitPassword(this.owner);
                    break;
            }
        }
    }
}
