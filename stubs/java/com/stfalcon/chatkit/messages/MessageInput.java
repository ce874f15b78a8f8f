// Stand-in for ChatKit (com.stfalcon.chatkit), which no registry here serves: only the members the SDK uses.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text field and a send button; the listener gets the text, which is cleared when it accepts it.
 */
public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public final EditText messageInput;
    public final Button messageSendButton;
    private InputListener inputListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        messageInput = new EditText(context);
        messageInput.setHint(com.stfalcon.chatkit.R.string.type_a_message);
        messageSendButton = new Button(context);
        messageSendButton.setText(com.stfalcon.chatkit.R.string.send);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(messageSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The button is never disabled here, so empty text reaches the listener; ChatKit keeps
        // send disabled while the field is empty.
        messageSendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText())) {
                messageInput.setText("");
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }
}
