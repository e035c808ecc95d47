/*
 * Shows a list of live streams in a RecyclerView, one row per stream with its name and logo, and
 * hands the tapped stream to a caller-supplied callback. The whole list is replaced through
 * submit, which redraws every row. onCreateViewHolder inflates the channel row layout, and
 * onBindViewHolder fills it from the stream at that position, loading the icon with Picasso and
 * falling back to a default drawable.
 */
package com.evralio.play.player;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.models.LiveStream;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OnlyTvSearchResultAdapter extends RecyclerView.Adapter<OnlyTvSearchResultAdapter.VH> {

    public interface OnResultClick {
        void onClick(LiveStream stream);
    }

    /**
     * Owned by the adapter. submit copies the caller's elements into it, so later changes to the
     * caller's list only show up after another submit.
     */
    private final List<LiveStream> items = new ArrayList<>();
    /**
     * May be null, in which case tapping a row does nothing.
     */
    private final OnResultClick callback;

    static class VH extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;
        ImageView fav;

        VH(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.img_channel_logo);
            title = itemView.findViewById(R.id.txt_channel);
            // The favourite icon may be absent from the row layout, so this can be null; binding
            // checks before hiding it.
            fav = itemView.findViewById(R.id.imageView30);
        }
    }

    public OnlyTvSearchResultAdapter(OnResultClick callback) {
        this.callback = callback;
    }

    /**
     * Turns null into an empty string and strips surrounding whitespace, so a blank icon URL such
     * as "  " becomes empty and takes the default-logo branch.
     */
    private String safe(String v) {
        return v == null ? "" : v.trim();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        LiveStream stream = items.get(position);

        // Null entries in the list are tolerated: the row shows an empty title and the default
        // logo.
        holder.title.setText(stream != null ? safe(stream.getName()) : "");

        String icon = stream != null ? safe(stream.getStreamIcon()) : "";
        if (!TextUtils.isEmpty(icon)) {
            // Any throwable raised while building or starting the Picasso request is swallowed and
            // replaced by the default logo; failures reported by Picasso itself are covered by
            // error().
            try {
                Picasso.get()
                        .load(icon)
                        .placeholder(R.drawable.default_channel_svg)
                        .error(R.drawable.default_channel_svg)
                        .into(holder.logo);
            } catch (Throwable ignored) {
                holder.logo.setImageResource(R.drawable.default_channel_svg);
            }
        } else {
            // Set explicitly so that a recycled row does not keep the previous stream's logo.
            holder.logo.setImageResource(R.drawable.default_channel_svg);
        }

        if (holder.fav != null) {
            // Search results never show the favourite marker.
            holder.fav.setVisibility(View.GONE);
        }

        // The listener captures this row's stream and is replaced on every rebind; the stream
        // passed on may be null.
        holder.itemView.setOnClickListener(v -> {
            if (callback != null) callback.onClick(stream);
        });
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_tv, parent, false);
        return new VH(v);
    }

    /**
     * Clearing first means a null argument simply empties the list; notifyDataSetChanged redraws
     * every row without any diffing.
     */
    public void submit(List<LiveStream> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }
}
