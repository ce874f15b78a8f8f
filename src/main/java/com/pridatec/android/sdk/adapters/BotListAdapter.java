/*
 * Feeds the catalogue's RecyclerView from a list of bots. Each row shows the bot's name,
 * description and image, which Glide loads. A tap on a row opens SingleBotActivity with the bot as
 * the "bot" extra. setBots swaps the whole list and redraws every row, and the holder finds the
 * three views once for each inflated row.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;

import java.util.ArrayList;

/**
 * Rows of the bot catalogue; a tap opens the bot's chat.
 */
public class BotListAdapter extends RecyclerView.Adapter<BotListAdapter.BotViewHolder> {

    public Context context;
    /**
     * Starts empty, so the list can be bound before any bots arrive.
     */
    public ArrayList<Bot> bots = new ArrayList<>();

    public BotListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object itself, so later changes to it show on the next bind;
     * notifyDataSetChanged redraws all rows, not only the changed ones.
     */
    public void setBots(ArrayList<Bot> bots) {
        this.bots = bots;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached here, because the RecyclerView attaches the row itself.
        return new BotViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bot, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BotViewHolder holder, int position) {
        final Bot bot = bots.get(position);
        holder.title.setText(bot.getDisplayName());
        holder.subtitle.setText(bot.getDescription());
        Glide.with(context).load(bot.getImageUrl()).into(holder.image);
        // Set again on every bind so a recycled row opens the bot now at its position and not an
        // earlier one.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, SingleBotActivity.class);
            intent.putExtra("bot", bot);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return bots.size();
    }

    /**
     * Caches the row's title, subtitle and image so binding does not search the view tree again.
     */
    public static class BotViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView image;

        public BotViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bot_title);
            subtitle = itemView.findViewById(R.id.bot_subtitle);
            image = itemView.findViewById(R.id.bot_image);
        }
    }
}
