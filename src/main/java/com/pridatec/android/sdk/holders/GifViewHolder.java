/*
 * Binds an incoming image message into a holder whose image view is a GifImageView, sets the
 * caption and makes a tap anywhere on the item open the message's image URL.
 */
package com.pridatec.android.sdk.holders;

import android.view.View;
import android.widget.TextView;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.ChromeTabUtils;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import pl.droidsonroids.gif.GifImageView;

public class GifViewHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {
    public TextView messageText;
    public GifImageView imageView;

    public GifViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.messageText);
        imageView = itemView.findViewById(R.id.image);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        // Holders are recycled, so the caption is set on every bind, empty ones included.
        if (messageText != null) {
            messageText.setText(message.getText());
        }

        // A new listener on each bind captures the current message, so a recycled holder never
        // opens an earlier URL; an empty image URL makes the tap do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!message.getImageUrl().isEmpty()) {
                    ChromeTabUtils.openUrl(v.getContext(), message.getImageUrl());
                }
            }
        });

    }
}
