/*
 * Shows a list of strings as tappable rows and reports the tapped row's position to an OnItemClick
 * callback. The list is kept by reference and never copied, so the caller owns its contents.
 */
package com.evralio.play.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.List;

/**
 * ============================ SettingsMenuAdapter.java ============================
 *
 * Adapter del menú de Settings.
 * Usa R.layout.item_settings_menu.
 */
public class SettingsMenuAdapter extends RecyclerView.Adapter<SettingsMenuAdapter.VH> {

    public interface OnItemClick { void onClick(int position); }

    private final List<String> items;
    private final OnItemClick listener;

    /**
     * The listener may be null, in which case taps do nothing.
     */
    public SettingsMenuAdapter(List<String> items, OnItemClick listener) {
        this.items    = items;
        this.listener = listener;
    }

    @Override public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        h.title.setText(items.get(position));
        // The position is read at tap time. If the row is being removed, the callback receives
        // NO_POSITION (-1) as is.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(h.getAdapterPosition());
        });
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings_menu, parent, false);
        return new VH(v);
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        VH(@NonNull View v) {
            super(v);
            // The title view is looked up by the txt_category id in item_settings_menu.
            title = v.findViewById(R.id.txt_category);
        }
    }
}
