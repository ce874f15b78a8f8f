/*
 * Receives the payment gateway's results for one order. On a success status it starts the credit
 * purchase task with the order id, the sheet host's amount and the current user id. Any response
 * without a success status shows a long error toast through the sheet host's context. The other
 * callbacks only write a debug log.
 */
package app.credits.payment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.ganglia.cricket.sheets.AddCreditsBottomSheet;

import app.gateway.TransactionCallback;

public class PaymentCallback implements TransactionCallback {

    public final AddCreditsBottomSheet.CreditSheetHost sheet;
    public final String orderId;

    public PaymentCallback(AddCreditsBottomSheet.CreditSheetHost sheet, String orderId) {
        this.sheet = sheet;
        this.orderId = orderId;
    }

    @Override
    public void onTransactionCancel(String s, Bundle bundle) {
        Log.d("onTransactionCancel", s);
    }

    @Override
    public void onTransactionResponse(Bundle bundle){

        Log.d("responseFromPayTM","Payment Transaction response " + bundle.toString());
        // The match is a case-insensitive substring, so any status containing "success" counts. A
        // bundle without a STATUS key goes to the error branch.
        if (bundle.containsKey("STATUS") && bundle.getString("STATUS").toLowerCase().contains("success")) {
            // The purchase starts only when the order id is non-empty and the amount parses above
            // zero. Otherwise a success response gives no visible feedback. An amount that does
            // not parse makes Double.valueOf throw NumberFormatException.
            if (!orderId.isEmpty() && Double.valueOf(AddCreditsBottomSheet.CreditSheetHost.amountOf(sheet)) > 0)
            {
                Toast.makeText((Context) AddCreditsBottomSheet.CreditSheetHost.contextOf(sheet).get(), "Please wait while we are processing your request...", Toast.LENGTH_SHORT).show();
                // The task receives order id, amount and user id in that order. The amount is
                // passed as the host returns it, not as the parsed double.
                new AddCreditsBottomSheet.CreditPurchaseTask().execute(orderId, AddCreditsBottomSheet.CreditSheetHost.amountOf(sheet), Pridatec.getUserId());
            }
        } else {
            Toast.makeText((Context) AddCreditsBottomSheet.CreditSheetHost.contextOf(sheet).get(), "Oops, we got an error from PayTM while processing your request, please try again in TimelineAdapter bit...", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed(){
        Log.d("onBackPressed","Back Button Pressed");
    }

    @Override
    public void onNetworkUnavailable(){
        Log.d("networkNotAvailable","Internet Connection Not Available");
    }

    @Override
    public void onErrorLoadingWebPage(int i, String s, String s1){
        Log.d("onErrorLoadingWebPage", s);
    }

    @Override
    public void clientAuthenticationFailed(String s) {
        Log.d("clientAuthentication", s);
    }

    @Override
    public void someUIErrorOccurred(String s) {
        Log.d("someUIErrorOccurred",s);
    }
}
