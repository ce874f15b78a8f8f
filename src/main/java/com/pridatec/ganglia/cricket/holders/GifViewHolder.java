/*
 * Binds one incoming image message that carries a GIF. The base image holder binds first, then the
 * caption, a row of quick-reply buttons and a tap action on the whole item are rebuilt for each
 * message. Each quick-reply button stores its payload in its view tag, and a shared inner listener
 * reads that tag on click to either broadcast a send request in-process or open a link. The Custom
 * Tabs intent is built once per holder in the constructor and reused by every bind and click.
 */
package com.pridatec.ganglia.cricket.holders;

import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.button.MaterialButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pridatec.ganglia.cricket.PridatecApplication;
import com.pridatec.ganglia.cricket.models.Button;
import com.pridatec.ganglia.cricket.models.Message;
import com.pridatec.ganglia.cricket.release.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.thefinestartist.finestwebview.FinestWebView;

import java.net.URLDecoder;

public class GifViewHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    @BindView(R.id.messageText)
    TextView messageText;
    @BindView(R.id.footerButtonView)
    ViewGroup footerButtonView;

    /**
     * The builder matters only until build() in the constructor; after that, customTabsIntent is
     * what launches links for both item taps and URL buttons.
     */
    private CustomTabsIntent.Builder tabsBuilder;
    private CustomTabsIntent customTabsIntent;

    public GifViewHolder(View itemView) {
        super(itemView);
        tabsBuilder = new CustomTabsIntent.Builder();
        // Must run before onBind touches messageText or footerButtonView, since it fills those
        // fields from itemView and fails at construction if either view is missing.
        ButterKnife.bind(this, itemView);
        tabsBuilder.setToolbarColor(itemView.getResources().getColor(R.color.colorPrimary));
        customTabsIntent = tabsBuilder.build();
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        // A null or empty caption falls back to the attribution string resource, so a recycled
        // holder never keeps the previous message's text.
        if (message.getText() != null && !message.getText().isEmpty()) {
            messageText.setText(message.getText());
        } else {
            messageText.setText(itemView.getContext().getText(R.string.powered_by_giphy));
        }
        // Clears buttons added by an earlier bind of this recycled holder; without it, quick
        // replies from several messages would pile up in the row.
        footerButtonView.removeAllViews();
        LinearLayout buttonContainer = new LinearLayout(footerButtonView.getContext());
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonContainer.setLayoutParams(params);
        buttonContainer.setTag(message.getId());
        // A recycled holder drops the previous message's item click, set below per quick reply.
        itemView.setOnClickListener(null);
        for (Button quickReply : message.getQuick_replies()) {
            // Quick replies with an empty title get no button.
            if (!quickReply.getTitle().isEmpty()) {
                MaterialButton button = new MaterialButton(footerButtonView.getContext());
                LinearLayout.LayoutParams lParam =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                // Layout margins are in pixels, so this is a fixed 10-pixel gap on each side
                // regardless of screen density.
                lParam.leftMargin = 10;
                lParam.rightMargin = 10;
                button.setLayoutParams(lParam);
                button.setGravity(Gravity.CENTER);
                button.setText(quickReply.getTitle());
                // ButtonClickListener parses this tag: a payload of "yes" gives the tag
                // "text:yes", which splits into ["", "yes"] and broadcasts "yes".
                button.setTag("text:" + quickReply.getPayload());
                // The enabled state is read from the application-wide flag only at bind time, so
                // buttons already on screen keep their state until rebound.
                button.setEnabled(PridatecApplication.areButtonsEnabled());
                button.setOnClickListener(new ButtonClickListener(button));
                button.setAllCaps(false);
                footerButtonView.addView(button);
            }
            // Set inside the loop, so the item tap exists only when the message has at least one
            // quick reply; each pass replaces the previous listener with an equivalent one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty image URL makes the tap do nothing.
                    if(!message.getImageUrl().isEmpty()) {
                        if (tabsBuilder != null && customTabsIntent != null) {
                            customTabsIntent.launchUrl(view.getContext(), Uri.parse(message.getImageUrl()));
                        } else {
                            new FinestWebView.Builder(view.getContext()).theme(R.style.FinestWebViewTheme).show(message.getImageUrl());
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps the button it was built for only as a Context source for broadcasts, toasts and
     * browsers; the tapped view supplies the tag and title.
     */
    private class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        // Tags carry either "text:<payload>" or "url:<encoded url>"
        @Override
        public void onClick(View view) {
            android.widget.Button selectedItem = (android.widget.Button) view;
            if (selectedItem.getTag().toString().contains("text:")) {
                String[] tagValues = selectedItem.getTag().toString().split("text:");
                // Any other split length sends nothing, for example a payload that itself contains
                // "text:", which splits into three parts.
                if (tagValues.length == 2) {
                    try {
                        // Sends an in-process broadcast with action "send.message", carrying the
                        // button title as "text" and the part after the prefix as "payload".
                        Intent i = new Intent("send.message");
                        i.putExtra("text", selectedItem.getText().toString());
                        i.putExtra("payload", tagValues[1]);
                        LocalBroadcastManager.getInstance(button.getContext()).sendBroadcast(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (selectedItem.getTag().toString().contains("url:")) {
                String[] tagValues = selectedItem.getTag().toString().split("url:");
                if (tagValues.length == 2) {
                    try {
                        // A decoding failure or a launch failure lands in the catch, which logs it
                        // and shows a toast naming the button.
                        String url = URLDecoder.decode(tagValues[1],"UTF-8");
                        // URLs containing either listed fragment open in the Custom Tab; every
                        // other URL opens in the in-app FinestWebView with its theme.
                        if(url.contains("payhelper") || url.contains("chatvendor")) {
                            customTabsIntent.launchUrl(button.getContext(), Uri.parse(url));
                        } else {
                            new FinestWebView.Builder(button.getContext()).theme(R.style.FinestWebViewTheme).show(url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(button.getContext(), "Error happened in loading the " + selectedItem.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
