/*
 * Lists CategoryModel rows on a TV screen and remembers one selected position, which is drawn with
 * both the selected and activated states. A touch click, or the release of Enter, DPAD center or
 * numpad Enter, selects the row and passes its category to OnCategoryClick. Stable ids come from
 * the trimmed category id: numeric ids are used directly, other ids are hashed to 64 bits, and
 * blank ids get NO_ID. submit replaces the data and drops a selection that falls past the new end.
 */
package com.evralio.play.tv;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {

    public interface OnCategoryClick { void onClick(CategoryModel c); }

    private final List<CategoryModel> items = new ArrayList<>();
    private final OnCategoryClick cb;

    // recordar selección
    private int selectedPos = RecyclerView.NO_POSITION;

    public CategoryAdapter(OnCategoryClick cb) {
        this.cb = cb;
        setHasStableIds(true); // IDs estables
    }

    /**
     * Turns null into "" and trims spaces, so " 12 " later parses as 12 and "  " counts as blank.
     */
    private String safe(String s) { return (s == null) ? "" : s.trim(); }

    /**
     * A polynomial hash with multiplier 31 in long arithmetic, which wraps silently on overflow.
     * Example: "ab" gives (seed*31 + 97)*31 + 98. The same string always gives the same id.
     */
    private long stableHash64(String s) {
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) {
            h = 31L * h + s.charAt(i);
        }
        return h;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= items.size()) return RecyclerView.NO_ID;
        CategoryModel c = items.get(position);
        String id = safe(c != null ? c.getCategoryId() : null);
        if (id.length() == 0) return RecyclerView.NO_ID;
        // A non-numeric id such as "news" throws NumberFormatException, which is caught here so
        // the hash is used instead.
        try { return Long.parseLong(id); } catch (Throwable ignore) { return stableHash64(id); }
    }

    public int getSelectedPosition() { return selectedPos; }

    public void setSelectedByCategoryId(String categoryId) {
        // A null id is treated as "", so it matches only an item whose trimmed id is blank. If
        // nothing matches, the selection is cleared.
        if (categoryId == null) categoryId = "";
        int idx = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            CategoryModel c = items.get(i);
            if (c != null && categoryId.equals(safe(c.getCategoryId()))) { idx = i; break; }
        }
        setSelectedPosition(idx);
    }

    /**
     * Only the old and new rows are redrawn. Passing NO_POSITION clears the highlight without
     * selecting another row.
     */
    public void setSelectedPosition(int pos) {
        int old = selectedPos;
        selectedPos = pos;
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old);
        if (selectedPos != RecyclerView.NO_POSITION) notifyItemChanged(selectedPos);
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView title;
        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.txt_category);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_tv, parent, false);
        // Rows are made focusable so DPAD navigation can land on them and deliver key events.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        CategoryModel c = items.get(pos);
        h.title.setText(c != null ? safe(c.getCategoryName()) : "");

        // The selection is compared by position, so the highlight follows a position, not a
        // particular category.
        boolean selected = (pos == selectedPos);
        h.itemView.setSelected(selected);
        h.itemView.setActivated(selected);

        // Captures the model bound here. Any notifyItemChanged rebinds the row, so the captured
        // model matches the row's current data.
        h.itemView.setOnClickListener(v -> {
            int adapterPos = h.getAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) return;
            setSelectedPosition(adapterPos);
            if (cb != null) cb.onClick(c);
        });

        // click estándar + Enter + DPAD_CENTER + Enter del teclado numérico
        h.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_ENTER
                    && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            // Key-downs and their repeats are consumed but do nothing, so a press acts once, on
            // release.
            if (event.getAction() != KeyEvent.ACTION_UP) return true;
            int adapterPos = h.getAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) return true;
            setSelectedPosition(adapterPos);
            if (cb != null) cb.onClick(c);
            return true;
        });
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * The out-of-range check runs after the redraw. A selection still within range is kept even if
     * it now points to a different category.
     */
    public void submit(List<CategoryModel> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
        if (selectedPos != RecyclerView.NO_POSITION && selectedPos >= items.size()) selectedPos = RecyclerView.NO_POSITION;
    }
}
