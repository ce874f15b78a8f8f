/*
 * Binds a plain incoming text message. After the base holder sets the text, links become
 * clickable, the time shows only at layout position 0, and two button rows are rebuilt from the
 * message's buttons and quick replies. Each button's view tag records what a tap does, and the
 * inner ButtonClickListener reads it to either broadcast a send request in-process or open a
 * decoded URL. The Custom Tabs intent is built once in the constructor and shared by every click
 * on this holder.
 */
package com.pridatec.ganglia.cricket.holders;

import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.button.MaterialButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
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

public class TextViewHolder extends MessageHolders.BaseMessageHolder<Message> {

    @BindView(R.id.footerButtonView)
    ViewGroup footerButtonView;

    @BindView(R.id.textButtonView)
    ViewGroup textButtonView;

    @BindView(R.id.messageText)
    TextView messageText;

    private CustomTabsIntent.Builder tabsBuilder;
    private CustomTabsIntent customTabsIntent;

    public TextViewHolder(View itemView) {
        super(itemView);
        tabsBuilder = new CustomTabsIntent.Builder();
        // Must run before onBind, which uses all three bound views; a missing view fails here, at
        // construction.
        ButterKnife.bind(this, itemView);
        tabsBuilder.setToolbarColor(itemView.getResources().getColor(R.color.colorPrimary));
        customTabsIntent = tabsBuilder.build();
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        // Links are detected in whatever text messageText holds at this point, so this must run
        // after super.onBind sets it.
        Linkify.addLinks(messageText, Linkify.ALL);
        // Only the holder at layout position 0 shows its timestamp; every other position hides it,
        // so a recycled holder never keeps a stale visible time.
        if(getLayoutPosition() == 0) {
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        // Both rows are emptied first because holders are recycled; otherwise buttons from earlier
        // messages would remain.
        footerButtonView.removeAllViews();
        textButtonView.removeAllViews();

        LinearLayout buttonContainer = new LinearLayout(footerButtonView.getContext());
        LinearLayout buttonContainerText = new LinearLayout(textButtonView.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonContainer.setLayoutParams(params);
        buttonContainer.setTag(message.getId());
        buttonContainerText.setLayoutParams(params);
        buttonContainerText.setTag(message.getId());

        // The inline row is made visible on every bind, even when the message has no buttons.
        textButtonView.setVisibility(View.VISIBLE);
        for (Button button : message.getButtons()) {
            MaterialButton buttonItem = new MaterialButton(textButtonView.getContext());
            // Inline buttons fill the row width, while quick replies below only wrap their text.
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lParam.leftMargin = 10;
            lParam.rightMargin = 10;
            buttonItem.setBackgroundTintList(ContextCompat.getColorStateList(textButtonView.getContext(), R.color.colorButtonNormal));
            buttonItem.setLayoutParams(lParam);
            buttonItem.setGravity(Gravity.CENTER);
            buttonItem.setText(button.getTitle());
            buttonItem.setAllCaps(false);
            // If payload and URL are both non-empty, the URL tag wins because it is set second;
            // with neither, the tag stays null and the tap is ignored.
            if(!button.getPayload().isEmpty()) {
                buttonItem.setTag("text:" + button.getPayload());
            }
            if(!button.getUrl().isEmpty()) {
                buttonItem.setTag("url:" + button.getUrl());
            }
            // The enabled state comes from the application-wide flag at bind time only; buttons
            // keep it until rebound.
            buttonItem.setEnabled(PridatecApplication.areButtonsEnabled());
            buttonItem.setOnClickListener(new ButtonClickListener(buttonItem));

            textButtonView.addView(buttonItem);
        }

        // Unlike in the GIF holder, quick replies here get a button even when the title is empty.
        for (Button quickReply : message.getQuick_replies()) {
            MaterialButton item = new MaterialButton(footerButtonView.getContext());
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lParam.leftMargin = 10;
            lParam.rightMargin = 10;
            item.setLayoutParams(lParam);
            item.setGravity(Gravity.CENTER);
            item.setText(quickReply.getTitle());
            item.setDrawingCacheEnabled(true);
            item.setEnabled(PridatecApplication.areButtonsEnabled());
            item.setAllCaps(false);
            // Same tag rule as the inline buttons: a non-empty URL overrides a payload.
            if(!quickReply.getPayload().isEmpty()) {
                item.setTag("text:" + quickReply.getPayload());
            }
            if(!quickReply.getUrl().isEmpty()) {
                item.setTag("url:" + quickReply.getUrl());
            }
            item.setOnClickListener(new ButtonClickListener(item));

            footerButtonView.addView(item);
        }
    }

    private class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        // Tags carry either "text:<payload>" or "url:<encoded url>"
        @Override
        public void onClick(View view) {
            // The listener is only attached to MaterialButtons, so this cast holds.
            android.widget.Button selectedItem = (android.widget.Button) view;
            // A button with neither payload nor URL has no tag, and its tap does nothing.
            if (selectedItem.getTag() == null) {
                return;
            }
            // Because of this order, a tag containing "text:" anywhere is handled as a send
            // request before the URL form is checked.
            if (selectedItem.getTag().toString().contains("text:")) {
                String[] tagValues = selectedItem.getTag().toString().split("text:");
                // "text:yes" splits into ["", "yes"]; a payload that itself contains "text:" gives
                // three parts and sends nothing.
                if (tagValues.length == 2) {
                    try {
                                // The broadcast carries the title as "text" and the part after the
                                // prefix as "payload" to any locally registered receiver for
                                // "send.message".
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
                        // A decoding or launch failure goes to the catch, which logs it and shows
                        // a toast with the button title.
                        String url = URLDecoder.decode(tagValues[1],"UTF-8");
                        // URLs containing either listed fragment open in the Custom Tab; all
                        // others open in the themed in-app FinestWebView.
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
