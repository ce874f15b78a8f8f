/*
 * Handles taps on quick-reply buttons by reading an action encoded in the tapped view's tag.
 * "text:" broadcasts "send.message" with the button label as text, the tag remainder as payload
 * and action_type "quick_reply". "url:" decodes the remainder and opens it in a FinestWebView.
 * "share:" broadcasts "message.share" with the decoded URL. The prefixes are tested with contains
 * in that order, so the first match wins. The stored button field only supplies the Context.
 */
package com.pridatec.android.sdk.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.R;

import com.thefinestartist.finestwebview.FinestWebView;

import java.net.URLDecoder;

public class QuickReplyClickListener implements View.OnClickListener {

    public Button button;

    public QuickReplyClickListener(Button button) {
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // This local shadows the field: tag and label come from the tapped view, while the Context
        // comes from the field.
        Button button = (Button) view;

        if( button.getTag() != null) {
            if( button.getTag().toString().contains("text:")) {

                // Exactly two parts are needed: "text:yes" splits into "" and "yes", and "yes"
                // becomes the payload. A doubled prefix, or nothing after it, gives another length
                // and the tap is ignored.
                String[] parts = button.getTag().toString().split("text:");

                if( parts.length == 2) {
                    try {
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", button.getText().toString());
                        intent.putExtra("payload", parts[1]);
                        intent.putExtra("action_type", "quick_reply");

                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if( button.getTag().toString().contains("url:")) {

                String[] parts = button.getTag().toString().split("url:");

                if( parts.length == 2) {

                    try {
                        // A decoding or web view failure is logged and a short toast names the
                        // button label.
                        String url = URLDecoder.decode(parts[1], "UTF-8");

                        FinestWebView.Builder webView = new FinestWebView.Builder(this.button.getContext());

                        webView.theme(R.style.FinestWebViewTheme);
                        webView.show(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                    }

                }

            } else if( button.getTag().toString().contains("share:")) {

                String[] parts = button.getTag().toString().split("share:");

                if( parts.length == 2) {

                    try {
                        String url = URLDecoder.decode(parts[1], "UTF-8");

                        // The decoded URL goes out under "url" as a local broadcast within this
                        // process.
                        Intent intent = new Intent("message.share");
                        intent.putExtra("url", url);
                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
