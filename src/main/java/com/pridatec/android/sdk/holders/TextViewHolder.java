/*
 * Binds a chat message into a reused row view. For the local sender's own messages it writes a
 * delivery-status glyph into the time field. It then rebuilds the button area with one
 * MaterialButton per model Button, each with a ButtonClickListener. On a tap the listener does one
 * of three things: broadcasts a "send.message" intent locally, opens a decoded URL in a custom
 * tab, or shows an AlertDialog of the button's options whose Confirm handler broadcasts the chosen
 * payload. The holder field mSelectedItems is shared: every tap resets it, and the multi-choice
 * dialog fills it before its Confirm handler reads it.
 */
package com.pridatec.android.sdk.holders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.ChromeTabUtils;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.stfalcon.chatkit.messages.MessageHolders;

import org.apache.commons.lang3.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * ChatKit reuses the holder for many rows, so onBind must clear whatever the previous message left
 * behind.
 */
public class TextViewHolder extends MessageHolders.BaseMessageHolder<Message> {

    public TextView messageText;
    public ViewGroup textButtonView;

    /**
     * Positions checked in a multi-choice dialog. A new list replaces it at the start of every
     * tap. The dialog listeners read the field when they run, so they always use whichever list it
     * holds at that moment.
     */
    public ArrayList<Integer> mSelectedItems;

    /**
     * Both views are looked up once per holder. onBind null-checks only textButtonView.
     */
    public TextViewHolder(View itemView) {
        super(itemView);
        textButtonView = itemView.findViewById(R.id.textButtonView);
        messageText = itemView.findViewById(R.id.messageText);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);

        // Adds link spans for URLs, emails, phone numbers and map addresses to whatever text
        // messageText holds at this point.
        Linkify.addLinks(messageText, Linkify.ALL);

        // time comes from the base holder and is forced visible because the status glyph is
        // written into it.
        time.setVisibility(View.VISIBLE);

        // Only the sender's own messages get a glyph, and the id match ignores case. Status 0, 1
        // and -1 pick the three glyphs logged as sending, sent and not sent. Any other status, or
        // another author, leaves the time text as it was.
        if (message.getAuthor() != null && message.getAuthor().getId().equalsIgnoreCase(Pridatec.getSenderId())) {
            if (message.getStatus() == 0) {
                LogUtils.d("textview_holder", "setting sending");
                time.setText("\ud83c\udf19\ufe0f");
            } else if (message.getStatus() == 1) {
                LogUtils.d("textview_holder", "setting sent");
                time.setText("\u2705\ufe0f");
            } else if (message.getStatus() == -1) {
                LogUtils.d("textview_holder", "setting not sent");
                time.setText("\u23f1\ufe0f");
            }
        }

        if( this.textButtonView != null) {
            // Clears the buttons of the previously bound message; without this they would pile up
            // on reuse.
            this.textButtonView.removeAllViews();

            LinearLayout botMessageButtonContainer = new LinearLayout(this.textButtonView.getContext());
            botMessageButtonContainer.setTag(message.getId());

            this.textButtonView.setVisibility(View.VISIBLE);

            // Each button's tag is its 0-based position, so three buttons are tagged 0, 1 and 2.
            // onClick only needs the tag to parse as an int.
            int counter = 0;

            for(Button btn : message.getButtons()) {
                MaterialButton textBtn = new MaterialButton(this.textButtonView.getContext());

                // Full-width buttons with 10-pixel side margins (raw pixels, not dp).
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                params.rightMargin = 10;

                textBtn.setBackgroundTintList(ContextCompat.getColorStateList(this.textButtonView.getContext(), R.color.colorButtonNormal));
                textBtn.setLayoutParams(params);
                textBtn.setGravity(Gravity.CENTER);
                textBtn.setText(btn.getTitle());
                textBtn.setAllCaps(false);
                textBtn.setTag(counter++);
                // Buttons are enabled only if Pridatec.isConnected() is true at bind time; they are
                // not updated when the connection changes later.
                textBtn.setEnabled(Pridatec.isConnected());
                // Each listener keeps its own model Button, so the action never depends on the
                // view's position.
                textBtn.setOnClickListener(new ButtonClickListener(btn));

                this.textButtonView.addView(textBtn);
            }
        }

    }

    /**
     * An inner class, so it can reach the holder's messageText and mSelectedItems.
     */
    private class ButtonClickListener implements View.OnClickListener {

        public Button button;

        public ButtonClickListener(Button button) {
            this.button = button;
        }

        @Override
        public void onClick(final View view) {

            // The cast holds because the listener is only attached to MaterialButtons, which
            // extend Button.
            android.widget.Button btnClicked = (android.widget.Button) view;

            mSelectedItems = new ArrayList<>();  // Where we track the selected items

            // A view without a tag is ignored. A tag that is not an int throws
            // NumberFormatException, which the outer catch logs, so nothing is sent.
            if(btnClicked.getTag() != null) {
                try {
                    int index = Integer.parseInt(String.valueOf(btnClicked.getTag()));

                    // Types match ignoring case and in this order: postback, then web_url, then
                    // options, so options on the first two types are never shown.
                    if( button.getType().equalsIgnoreCase("postback")) {
                        // Sent through LocalBroadcastManager, so only receivers registered in this
                        // process get it.
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", button.getTitle());
                        intent.putExtra("payload", button.getPayload());
                        intent.putExtra("action_type", "postback");

                        LocalBroadcastManager.getInstance(btnClicked.getContext()).sendBroadcast(intent);
                    } else if (button.getType().equalsIgnoreCase("web_url")) {

                        // The stored URL is percent-encoded and is decoded as UTF-8 before
                        // opening; for example "a%20b" becomes "a b".
                        String url = URLDecoder.decode(button.getUrl(), "UTF-8");

                        ChromeTabUtils.openUrl(btnClicked.getContext(), url);

                    } else if( button.getOptions() != null && !button.getOptions().isEmpty()) {

                        // Any other type with a non-empty options list builds a dialog titled with
                        // the message text. The dialog is only shown for "choice" or "select".
                        AlertDialog.Builder builder = new AlertDialog.Builder(btnClicked.getContext())
                                .setTitle(messageText.getText());

                        // A repeated title appears only once, in first-seen order. Dialog
                        // positions are then used directly as indexes into button.getOptions().
                        List<String> optionTitles = new ArrayList<>();

                        for(Option option : button.getOptions()) {
                            if( !optionTitles.contains(option.getTitle())) {
                                optionTitles.add(option.getTitle());
                            }
                        }

                        if( button.getType().equalsIgnoreCase("choice")) {
                            // Single choice with position 0 preselected and no per-item listener.
                            // The checked position is read from the list view only when Confirm is
                            // pressed.
                            builder.setSingleChoiceItems(optionTitles.toArray(new String[0]), 0, null);
                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int selectedPosition = ((AlertDialog)dialog).getListView().
                                            getCheckedItemPosition();

                                    LogUtils.d("TextViewHolder","Ok pressed - " + selectedPosition);

                                    if( button.getOptions() != null && button.getOptions().size() >= selectedPosition ) {
                                        Option selectedOption = button.getOptions().get(selectedPosition);

                                        // The option payload is appended to the button payload
                                        // with no separator, so "color:" plus "red" gives
                                        // "color:red". No action_type extra is added.
                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", selectedOption.getTitle());
                                        intent.putExtra("payload", button.getPayload() + selectedOption.getPayload());

                                        LocalBroadcastManager.getInstance(btnClicked.getContext()).sendBroadcast(intent);
                                    }
                                }
                            });

                            builder.show();
                        }

                        if( button.getType().equalsIgnoreCase("select")) {

                            // All positions start unchecked, matching mSelectedItems, which was
                            // just reset to empty.
                            boolean[] checkedItems = new boolean[optionTitles.size()]; // all items start unchecked

                            builder.setMultiChoiceItems(optionTitles.toArray(new String[0]), checkedItems, new DialogInterface.OnMultiChoiceClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Each toggle adds or removes its position. Integer.valueOf
                                    // makes remove drop that value rather than the element at that
                                    // index.
                                    if (isChecked) {
                                        // If the user checked the item, add it to the selected items
                                        mSelectedItems.add(which);
                                    } else if (mSelectedItems.contains(which)) {
                                        // Else, if the item is already in the array, remove it
                                        mSelectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            });

                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(button.getOptions() != null) {

                                        List<String> payloads = new ArrayList<>();

                                        // Positions follow toggle order, so payloads are joined in
                                        // the order items were checked. An index that fails is
                                        // logged and skipped, and blank payloads are dropped.
                                        for(Integer index : mSelectedItems) {

                                            try {
                                                Option selectedOption = button.getOptions().get(index);

                                                if( selectedOption != null && !StringUtils.isBlank(selectedOption.getPayload())) {
                                                    payloads.add(selectedOption.getPayload());
                                                }
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // The text is always the literal "Confirm". The payload is
                                        // the button payload plus the chosen payloads joined by
                                        // commas: "opts:" with "a" and "c" gives "opts:a,c", and
                                        // with nothing checked just "opts:".
                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", "Confirm");
                                        intent.putExtra("payload", button.getPayload() + StringUtils.join(payloads, ","));

                                        LocalBroadcastManager.getInstance(btnClicked.getContext()).sendBroadcast(intent);

                                    }
                                }
                            });

                            builder.show();
                        }

                    }

                } catch(Exception e) {
                    // Failures from tag parsing, URL decoding or dialog building are only logged,
                    // and the tap has no effect.
                    e.printStackTrace();
                }
            }
        }
    }

}
