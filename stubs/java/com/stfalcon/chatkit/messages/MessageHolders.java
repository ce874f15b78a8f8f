// Stand-in for ChatKit (com.stfalcon.chatkit), which no registry here serves: only the members the SDK uses.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which holder class and layout shows a message: a registered content type whose checker accepts
 * the message first, then an image, then text; incoming and outgoing apart.
 */
public class MessageHolders {

    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_IMAGE = 2;

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class HolderConfig {
        Class<? extends BaseMessageHolder> holder;
        int layout;

        HolderConfig(Class<? extends BaseMessageHolder> holder, int layout) {
            this.holder = holder;
            this.layout = layout;
        }
    }

    private static class ContentTypeConfig {
        byte type;
        HolderConfig incoming;
        HolderConfig outcoming;
        ContentChecker checker;
    }

    private final HolderConfig incomingText = new HolderConfig(IncomingTextMessageViewHolder.class, R.layout.item_custom_incoming_text_message);
    /**
     * Outgoing text rows default to the incoming text holder class in this stub, whereas ChatKit
     * defaults to its own outgoing text holder.
     */
    private final HolderConfig outcomingText = new HolderConfig(IncomingTextMessageViewHolder.class, R.layout.item_outcoming_text_message);
    private final HolderConfig incomingImage = new HolderConfig(IncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_gif_message);
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingText.layout = layout;
        return this;
    }

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageHolder> holder) {
        incomingText.holder = holder;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        incomingImage.layout = layout;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageHolder> holder) {
        incomingImage.holder = holder;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageHolder> holder) {
        outcomingText.holder = holder;
        return this;
    }

    public <MESSAGE extends IMessage> MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageHolder> incomingHolder, int incomingLayout,
            Class<? extends BaseMessageHolder> outcomingHolder, int outcomingLayout,
            ContentChecker<MESSAGE> checker) {
        ContentTypeConfig config = new ContentTypeConfig();
        config.type = type;
        config.incoming = new HolderConfig(incomingHolder, incomingLayout);
        config.outcoming = new HolderConfig(outcomingHolder, outcomingLayout);
        config.checker = checker;
        contentTypes.add(config);
        return this;
    }

    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        boolean outcoming = message.getUser() != null && message.getUser().getId() != null
                && message.getUser().getId().contentEquals(senderId);
        int viewType = VIEW_TYPE_TEXT;
        for (ContentTypeConfig config : contentTypes) {
            if (config.checker.hasContentFor(message, config.type)) {
                viewType = config.type + 10;
                return outcoming ? -viewType : viewType;
            }
        }
        // Only incoming messages get the image view type here, so an outgoing image message falls
        // back to the text type (for example, -1) in this stub, while ChatKit has an outgoing
        // image layout and holder as well.
        if (!outcoming && message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            viewType = VIEW_TYPE_IMAGE;
        }
        return outcoming ? -viewType : viewType;
    }

    <MESSAGE extends IMessage> BaseMessageHolder<MESSAGE> getHolder(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        HolderConfig config;
        if (viewType == VIEW_TYPE_TEXT) {
            config = incomingText;
        } else if (viewType == -VIEW_TYPE_TEXT) {
            config = outcomingText;
        } else if (viewType == VIEW_TYPE_IMAGE) {
            config = incomingImage;
        } else {
            config = null;
            for (ContentTypeConfig type : contentTypes) {
                if (Math.abs(viewType) == type.type + 10) {
                    config = viewType > 0 ? type.incoming : type.outcoming;
                }
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            @SuppressWarnings("unchecked")
            BaseMessageHolder<MESSAGE> holder = config.holder.getDeclaredConstructor(View.class).newInstance(view);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + config.holder, e);
        }
    }

    /**
     * Shows the message's text in messageText (when the layout has one) and its time in
     * messageTime.
     */
    public static class BaseMessageHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView time;
        ImageLoader imageLoader;

        public BaseMessageHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
        }

        public void onBind(MESSAGE message) {
            if (text != null) {
                text.setText(message.getText());
            }
            if (time != null && message.getCreatedAt() != null) {
                time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
            }
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Loads the message's image into the view with id image.
     */
    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageHolder<MESSAGE> {
        public ImageView image;

        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }
}
