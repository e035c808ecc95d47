/*
 * Shows the category settings as collapsible sections, one header per content type followed by its
 * categories, and lets the user switch each category between visible and hidden. The full item
 * list is given at construction. A set of expanded types decides which rows appear, and the
 * visible list is rebuilt from it whenever a header is tapped. Hidden state is not stored in the
 * items: CategoryPrefsHelper is read each time a row is bound or tapped and written when a row is
 * tapped.
 */
package com.evralio.play.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HideCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VT_HEADER = 0;
    private static final int VT_ITEM = 1;

    private final Context appContext;
    /**
     * Held by reference, so the caller's later changes only appear after the next rebuild, which a
     * header tap triggers.
     */
    private final List<CategorySettingItem> allItems;

    private final List<CategorySettingItem> visibleItems = new ArrayList<>();
    /**
     * Keyed by the items' type strings and empty at construction.
     */
    private final Set<String> expandedTypes = new HashSet<>();

    public HideCategoryAdapter(Context context, List<CategorySettingItem> allItems) {
        this.appContext = context.getApplicationContext();
        this.allItems = allItems;
        rebuildVisible();
    }

    private void bindVisibility(@NonNull ItemVH holder, @NonNull CategorySettingItem item) {
        // Reading the preferences on every bind keeps the label current after a toggle without any
        // extra state.
        boolean hidden = CategoryPrefsHelper.isHidden(appContext, item.type, item.categoryId);

        if (!hidden) {
            holder.state.setText("Visível");
            holder.state.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            holder.state.setText("Oculto");
            holder.state.setTextColor(Color.parseColor("#F44336"));
        }
    }

    private void rebuildVisible() {
        visibleItems.clear();
        // The rows shown depend only on allItems and the expanded set, as passed through
        // CategorySettingsListBuilder.filterExpanded.
        visibleItems.addAll(CategorySettingsListBuilder.filterExpanded(allItems, expandedTypes));
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the item kind, so onCreateViewHolder inflates the matching layout
        // and the instanceof check in onBindViewHolder agrees with it.
        return visibleItems.get(position).isHeader() ? VT_HEADER : VT_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategorySettingItem item = visibleItems.get(position);

        if (holder instanceof HeaderVH) {
            HeaderVH header = (HeaderVH) holder;
            header.title.setText(item.categoryName);
            // The count comes from the header item, and this code does not adjust it for hidden
            // categories.
            header.count.setText(item.childCount + " categorias");

            boolean expanded = expandedTypes.contains(item.type);
            header.arrow.setText(expanded ? "▼" : "▶");

            // A header tap flips its type in the expanded set and rebuilds the whole visible list.
            // That shifts the position of every later row, hence the full refresh.
            header.itemView.setOnClickListener(v -> {
                if (expandedTypes.contains(item.type)) {
                    expandedTypes.remove(item.type);
                } else {
                    expandedTypes.add(item.type);
                }
                rebuildVisible();
                notifyDataSetChanged();
            });
            // Headers stop here; the code below handles only category rows.
            return;
        }

        ItemVH itemHolder = (ItemVH) holder;
        itemHolder.name.setText(item.categoryName);
        bindVisibility(itemHolder, item);

        // Reads the current state again at tap time instead of trusting the label, saves the
        // opposite, and then redraws only this row's state text.
        itemHolder.itemView.setOnClickListener(v -> {
            boolean hidden = CategoryPrefsHelper.isHidden(appContext, item.type, item.categoryId);
            CategoryPrefsHelper.setHidden(appContext, item.type, item.categoryId, !hidden);
            bindVisibility(itemHolder, item);
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VT_HEADER) {
            View view = inflater.inflate(R.layout.item_settings_section_header, parent, false);
            return new HeaderVH(view);
        }

        View view = inflater.inflate(R.layout.item_category_toggle, parent, false);
        return new ItemVH(view);
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;
        final TextView arrow;

        HeaderVH(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_section_type);
            count = itemView.findViewById(R.id.txt_section_count);
            arrow = itemView.findViewById(R.id.txt_section_arrow);
        }
    }

    static class ItemVH extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        ItemVH(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_category);
            state = itemView.findViewById(R.id.txt_toggle_state);
        }
    }
}
