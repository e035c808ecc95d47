/*
 * Shows a list of sections in a RecyclerView. Tapping a header toggles its type in expandedTypes,
 * and the up/down controls on each item row shift that category one place within its type's stored
 * order. Two lists are kept: allItems holds every header and item and is the only one reordered,
 * while visibleItems is refilled from it by CategorySettingsListBuilder.filterExpanded using
 * expandedTypes after every toggle or move. A move runs in a fixed order: change the stored order
 * through CategoryPrefsHelper, swap the same two entries in allItems so the screen agrees, then
 * rebuild visibleItems and redraw every row.
 */
package com.evralio.play.settings;

import android.content.Context;
import android.view.KeyEvent;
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

/**
 * ============================ MoveCategoryAdapter.java ============================
 *
 *  - Los headers expanden/colapsan su sección con tap
 *  - Los ítems se reordenan con los botones ▲▼ (tap, DPAD_CENTER o Enter)
 *  - Al mover un item, busca el vecino en allItems y lo reordena
 */
public class MoveCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder uses them to choose which
     * layout to inflate.
     */
    private static final int VT_HEADER = 0;
    private static final int VT_ITEM   = 1;

    /** Lista completa sin filtrar — usada para mover (incluye items de secciones colapsadas) */
    private final List<CategorySettingItem> allItems;
    /** Lista visible en pantalla — filtrada por los expandedTypes */
    private final List<CategorySettingItem> visibleItems = new ArrayList<>();
    /**
     * Starts empty and changes only when a header row is tapped.
     */
    private final Set<String> expandedTypes = new HashSet<>();
    private final Context ctx;

    public MoveCategoryAdapter(Context ctx, List<CategorySettingItem> allItems) {
        // The context is stored for the adapter's lifetime and passed to CategoryPrefsHelper on
        // each move, so the application context is kept rather than the one passed in.
        this.ctx      = ctx.getApplicationContext();
        // The caller's list is kept by reference, so the swaps in reorderInAllItems change it in
        // place.
        this.allItems = allItems;
        // visibleItems must be filled before RecyclerView first asks for getItemCount.
        rebuildVisible();
    }

    // ── DPAD helper ───────────────────────────────────────────────────────
    private View.OnKeyListener dpadActivate(final View.OnClickListener action) {
        // Only a key-down of DPAD_CENTER or ENTER runs the click action and is consumed. Key-ups
        // and all other keys return false, so default focus navigation still works.
        return (v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                action.onClick(v);
                return true;
            }
            return false;
        };
    }

    // ── Mover una categoría en allItems (busca por tipo + categoryId) ─────
    private void moveItem(ItemVH vh, boolean up) {
        // The position is read when the button is pressed, not when the row was bound, because
        // rows shift after each move. A stale position such as NO_POSITION (-1) is ignored.
        int pos = vh.getAdapterPosition();
        if (pos < 0 || pos >= visibleItems.size()) return;

        CategorySettingItem target = visibleItems.get(pos);
        if (target.isHeader()) return;

        // Operar sobre el orden del tipo en CategoryPrefsHelper
        List<String> orderIds = CategoryPrefsHelper.getOrderIds(ctx, target.type);
        // The index comes from the stored order of the category's type, not from the visible list.
        // A category missing from that order cannot be moved.
        int idx = orderIds.indexOf(target.categoryId);
        if (idx < 0) return;

        // Example: the first category moving up gives -1, and the last moving down gives size();
        // both return here, so the order never wraps around.
        int swapIdx = up ? idx - 1 : idx + 1;
        if (swapIdx < 0 || swapIdx >= orderIds.size()) return;

        // Swap y guardar via CategoryPrefsHelper
        String swapId = orderIds.get(swapIdx);
        // swapId was read from the order fetched before this call, so it names the neighbour being
        // exchanged. allItems is then swapped with that neighbour, which matches the stored order
        // only when moveCategory shifts by one place in the given direction.
        CategoryPrefsHelper.moveCategory(ctx, target.type, target.categoryId, up);

        // Reflejar el cambio en allItems para que el intercambio se vea correcto
        reorderInAllItems(target.type, target.categoryId, swapId);

        // The whole list is refiltered and redrawn because a swap can move two rows at once.
        rebuildVisible();
        notifyDataSetChanged();
    }

    /**
     * The same visibleItems instance is cleared and refilled, so getItemCount and the bind methods
     * always read the latest filter result.
     */
    private void rebuildVisible() {
        visibleItems.clear();
        visibleItems.addAll(CategorySettingsListBuilder.filterExpanded(allItems, expandedTypes));
    }

    /**
     * Intercambia las posiciones en allItems después de un swap en CategoryPrefsHelper.
     * Solo aplica si ambas categorías son del mismo type.
     */
    private void reorderInAllItems(String type, String idA, String idB) {
        // -1 means "not found". Only non-header rows of the given type are matched, so an equal
        // categoryId under another type is ignored. If an id appears twice, the last match wins.
        int posA = -1, posB = -1;
        for (int i = 0; i < allItems.size(); i++) {
            CategorySettingItem it = allItems.get(i);
            if (!it.isHeader() && type.equals(it.type)) {
                if (idA.equals(it.categoryId)) posA = i;
                if (idB.equals(it.categoryId)) posB = i;
            }
        }
        // If either id is missing, nothing is swapped. Example: [header, x, y] with idA=x and
        // idB=y gives posA=1, posB=2 and becomes [header, y, x].
        if (posA >= 0 && posB >= 0) {
            CategorySettingItem tmp = allItems.get(posA);
            allItems.set(posA, allItems.get(posB));
            allItems.set(posB, tmp);
        }
    }

    @Override public int getItemCount() { return visibleItems.size(); }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).isHeader() ? VT_HEADER : VT_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategorySettingItem item = visibleItems.get(position);

        if (holder instanceof HeaderVH) {
            HeaderVH vh = (HeaderVH) holder;
            vh.title.setText(item.categoryName);
            // The label is the header's childCount followed by the fixed word "categorias".
            vh.count.setText(item.childCount + " categorias");
            boolean isExp = expandedTypes.contains(item.type);
            // ▼ marks an expanded section and ▶ a collapsed one, read from expandedTypes at bind
            // time.
            vh.arrow.setText(isExp ? "▼" : "▶");

            // Tap en header: expande/colapsa
            vh.itemView.setOnClickListener(v -> {
                // The listener captures the item bound here. notifyDataSetChanged rebinds every
                // row, so each header gets a fresh listener after each toggle.
                if (expandedTypes.contains(item.type)) expandedTypes.remove(item.type);
                else expandedTypes.add(item.type);
                rebuildVisible();
                notifyDataSetChanged();
            });

        } else {
            ItemVH ih = (ItemVH) holder;
            ih.name.setText(item.categoryName);

            // The listeners hold the holder, not the bound position, so moveItem reads the row's
            // current position when it runs.
            View.OnClickListener onUp = v -> moveItem(ih, true);
            View.OnClickListener onDn = v -> moveItem(ih, false);

            ih.btnUp.setOnClickListener(onUp);
            ih.btnDown.setOnClickListener(onDn);

            // DPAD en los botones
            ih.btnUp.setOnKeyListener(dpadActivate(onUp));
            ih.btnDown.setOnKeyListener(dpadActivate(onDn));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Headers and items use different layouts, so a holder is never bound with the wrong view
        // type.
        if (vt == VT_HEADER)
            return new HeaderVH(inf.inflate(R.layout.item_settings_section_header, parent, false));
        return new ItemVH(inf.inflate(R.layout.item_category_move, parent, false));
    }

    // ── ViewHolders ───────────────────────────────────────────────────────

    static class HeaderVH extends RecyclerView.ViewHolder {
        /**
         * View lookups are done once per holder; the layout must contain these ids or the fields
         * stay null.
         */
        final TextView title, count, arrow;
        HeaderVH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.txt_section_type);
            count = v.findViewById(R.id.txt_section_count);
            arrow = v.findViewById(R.id.txt_section_arrow);
        }
    }

    /**
     * The up and down controls are TextViews that act as buttons through click and key listeners
     * set in onBindViewHolder.
     */
    static class ItemVH extends RecyclerView.ViewHolder {
        final TextView name, btnUp, btnDown;
        ItemVH(@NonNull View v) {
            super(v);
            name    = v.findViewById(R.id.txt_category);
            btnUp   = v.findViewById(R.id.btn_move_up);
            btnDown = v.findViewById(R.id.btn_move_down);
        }
    }
}
