/*
 * Shows guide entries as rows with a time range and a title, and reports the entry the user clicks
 * or moves focus onto to one optional listener. submit replaces the whole list and redraws every
 * row. Rows read the listener when an event fires, so the listener can be set or cleared after
 * binding.
 */
package com.evralio.play.channel;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.ArrayList;
import java.util.List;

public final class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.VH> {

    public interface OnProgramSelectedListener {
        void onProgramSelected(@NonNull EPGProgram program);
    }

    private final List<EPGProgram> items = new ArrayList<>();
    private OnProgramSelectedListener listener;

    public void setOnProgramSelectedListener(@Nullable OnProgramSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to next don't reach the
     * rows until submit is called again.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void submit(@NonNull List<EPGProgram> next) {
        items.clear();
        items.addAll(next);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_epg_guide, parent, false);
        return new VH(v);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final EPGProgram item = items.get(position);
        String timeTx = item.getStart() != null ? item.getStart() : "";
        String endTimeTx = item.getEnd() != null ? item.getEnd() : "";
        // With an end time the row reads "20:00 - 21:00"; with an empty end only the start is
        // shown.
        if (!endTimeTx.isEmpty()) {
            timeTx += " - " + endTimeTx;
        }

        holder.tvTime.setText(timeTx);
        holder.tvTitle.setText(item.getTitle() != null ? item.getTitle() : "");

        // Listeners are set again on every bind so that a recycled row reports the entry it now
        // shows, not an earlier one.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onProgramSelected(item);
            }
        });
        // Gaining focus also counts as a selection, so moving across rows with a remote or
        // keyboard reports each entry reached.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && listener != null) {
                listener.onProgramSelected(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView tvTime;
        final TextView tvTitle;

        VH(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
