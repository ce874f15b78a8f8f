/*
 * Turns a fixed array of bots into item_bot tiles for a grid or a list view. getView reuses a
 * recycled view when one is offered and sets its title, subtitle, image and both listeners again.
 * A bot with an empty token becomes an "add bot" tile that opens the catalogue. Any other bot
 * shows its name, and then either its unread count, read from the SDK's database (GRID), or its
 * description (LIST). A tap opens its chat. A long press asks for confirmation and then sends a
 * local "bot.delete" broadcast; the adapter itself removes nothing.
 */
package com.pridatec.android.sdk.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * Tiles of bots. In the grid a bot without a token is the tile that adds a bot; a long press on a
 * bot asks to remove it.
 */
public class BotAdapter extends BaseAdapter {

    /**
     * Chooses only the subtitle: GRID shows the unread count and LIST the bot's description.
     */
    public enum ViewType { GRID, LIST }

    public Context context;
    /**
     * Read on every getCount and getView call, so changing or reassigning it shows on the next
     * redraw.
     */
    public Bot[] bots;
    public ViewType type;

    public BotAdapter(Context context, Bot[] bots, ViewType type) {
        this.context = context;
        this.bots = bots;
        this.type = type;
    }

    @Override
    public int getCount() {
        return bots.length;
    }

    @Override
    public Bot getItem(int position) {
        return bots[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id follows the slot and not the bot when the array
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view still holds the texts and listeners of its earlier bot, so both branches
        // below set every one of them again.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_bot, parent, false);
        TextView title = view.findViewById(R.id.bot_title);
        TextView subtitle = view.findViewById(R.id.bot_subtitle);
        ImageView image = view.findViewById(R.id.bot_image);
        final Bot bot = getItem(position);

        // Empty means a null or "" token; such an entry is the add tile.
        if (StringUtils.isEmpty(bot.getToken())) {
            title.setText(R.string.add_bot);
            subtitle.setText("");
            image.setImageResource(R.mipmap.ic_launcher);
            view.setOnClickListener(v -> context.startActivity(new Intent(context, BotListActivity.class)));
            // Clears a delete listener that a recycled view may still carry from a real bot.
            view.setOnLongClickListener(null);
            return view;
        }

        title.setText(bot.getDisplayName());
        if (type == ViewType.GRID) {
            // Counts the stored messages of this bot that are still unread, running one database
            // query for each tile on every bind. For example, 3 unread shows "3", and 0 leaves the
            // subtitle empty.
            int unread = Pridatec.getDB().getRepository(Message.class).find(ObjectFilters.and(
                    ObjectFilters.eq("botToken", bot.getToken()),
                    ObjectFilters.eq("unread", true))).size();
            subtitle.setText(unread > 0 ? String.valueOf(unread) : "");
        } else {
            subtitle.setText(bot.getDescription());
        }
        Glide.with(context).load(bot.getImageUrl()).into(image);
        view.setOnClickListener(v -> {
            Intent intent = new Intent(context, SingleBotActivity.class);
            // The whole bot travels as a serializable extra under "bot".
            intent.putExtra("bot", bot);
            context.startActivity(intent);
        });
        view.setOnLongClickListener(v -> {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.delete_bot, bot.getDisplayName()))
                    .setPositiveButton(R.string.delete, (dialog, which) -> {
                        // Only in-process receivers of the local broadcast manager see this; the
                        // token tells them which bot to remove.
                        Intent intent = new Intent("bot.delete");
                        intent.putExtra("bot_token", bot.getToken());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            // True consumes the long press, so no tap follows it.
            return true;
        });
        return view;
    }
}
