/*
 * Lists LiveStream channels for a TV screen, showing a logo, a name and a favourite marker, with
 * one selected position drawn as selected and activated. A short press selects the row and passes
 * the stream to OnChannelClick. A long press toggles the favourite in PreferenceHelper and
 * suppresses the click that would follow. The long press can be a touch long-click or holding
 * Enter, DPAD center or numpad Enter past the system long-press timeout. Each holder keeps its own
 * Handler, timer and block flag for this; onViewRecycled clears that state before reuse. Gaining
 * focus reports the stream to OnChannelFocus.
 */
package com.evralio.play.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {

    public interface OnChannelClick { void onClick(LiveStream s); }
    public interface OnChannelFocus { void onFocus(LiveStream s); }

    private final List<LiveStream> items = new ArrayList<>();
    private final OnChannelClick cb;
    /**
     * Optional listener set after construction; while it is null, focus changes are not reported.
     */
    private OnChannelFocus focusCb;

    private int selectedPos = RecyclerView.NO_POSITION;

    public ChannelAdapter(OnChannelClick cb) {
        this.cb = cb;
        setHasStableIds(true); // IDs estables
    }

    public void setOnChannelFocusListener(OnChannelFocus fcb) { this.focusCb = fcb; }

    private String safe(String s) { return (s == null) ? "" : s.trim(); }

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
        LiveStream s = items.get(position);
        if (s == null) return RecyclerView.NO_ID;
        try {
            return s.getStreamId();
        } catch (Throwable ignore) {
            return stableHash64(safe(s.getName()));
        }
    }

    public int getSelectedPosition() { return selectedPos; }

    public void setSelectedByStreamId(String streamId) {
        if (streamId == null) streamId = "";
        int idx = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            LiveStream s = items.get(i);
            // Matches by the decimal text of the stream id without trimming, so "15" matches id 15
            // but " 15" and "015" do not.
            if (s != null && streamId.equals(String.valueOf(s.getStreamId()))) { idx = i; break; }
        }
        setSelectedPosition(idx);
    }

    /**
     * Only the previously and newly selected rows are redrawn; NO_POSITION clears the highlight.
     */
    public void setSelectedPosition(int pos) {
        int old = selectedPos;
        selectedPos = pos;
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old);
        if (selectedPos != RecyclerView.NO_POSITION) notifyItemChanged(selectedPos);
    }

    /**
     * An inner class, so its key handler can call the adapter's setSelectedPosition,
     * notifyItemChanged and click callback.
     */
    class VH extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;
        ImageView fav;

        // PreferenceHelper (solo la sección favoritos en uso)
        PreferenceHelper prefs;

        // --- soporte para long-press que alterna favorito ---
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Pending long-press timer. blockNextClick stays set after the long action fires, so the
         * release or click that follows is swallowed.
         */
        private Runnable longPressRunnable = null;
        boolean blockNextClick = false;

        VH(@NonNull View v) {
            super(v);
            logo = v.findViewById(R.id.img_channel_logo);
            title = v.findViewById(R.id.txt_channel);
            fav = v.findViewById(R.id.imageView30);

            // init prefs (PreferenceHelper necesita Context)
            Context ctx = v.getContext();
            // Each holder builds its own PreferenceHelper from the row's context for reading and
            // toggling favourites.
            prefs = new PreferenceHelper(ctx);
        }

        // bind key handler que detecta DOWN -> postDelayed, UP -> cancel si rápido, y manejar long-press
        void bindKeyHandler(final LiveStream s) {
            // Called on every bind. It replaces the row's key listener with one that captures the
            // stream bound now.
            final View row = itemView;
            // row.setFocusable/Touch ya se hacen en onCreateViewHolder
            row.setOnKeyListener((v, keyCode, event) -> {
                // solo nos interesan las teclas de acción del mando (D-PAD center/Enter)
                if (keyCode != KeyEvent.KEYCODE_ENTER
                        && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                        && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false; // no consumimos otros keys
                }

                // Captured when the key event arrives. A null stream gives 0, and the long action
                // needs an id above 0, so the press does nothing.
                final int streamIdLocal = (s != null) ? s.getStreamId() : 0;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key repeats of a held key are consumed and keep the first DOWN's timer and
                    // block flag.
                    if (event.getRepeatCount() > 0) return true;
                    // por seguridad reset
                    blockNextClick = false;
                    // Any earlier timer is removed before a new one is posted, so at most one
                    // long-press timer is pending per holder.
                    if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);

                    // Runs on the main looper once the key has been held for the long-press
                    // timeout and has not been released.
                    longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // acción LONG: toggle favorito y bloquear el próximo click/UP
                            if (prefs != null && streamIdLocal > 0) {
                                blockNextClick = true;
                                temporarilyDisableClick();
                                // Toggles the favourite, then redraws the row so the marker's
                                // opacity updates.
                                if (prefs.isFavoriteLive(streamIdLocal)) {
                                    prefs.removeFavoriteLive(streamIdLocal);
                                } else {
                                    prefs.addFavoriteLive(streamIdLocal);
                                }
                                int pos = getAdapterPosition();
                                if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos);
                            }
                        }
                    };
                    // Example: if the key is released before the timeout, the release handler
                    // removes this runnable and a normal click runs instead.
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());

                    // consumimos el DOWN para poder recibir el UP (esto evita que otro handler lo procese)
                    return true;

                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // cancelar runnable si el usuario soltó rápido
                    if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);

                    // The long action already ran, so the release is consumed with no selection or
                    // callback. The flag stays set until the next key-down, the next click or
                    // recycling clears it.
                    if (blockNextClick) {
                        // long-press ya actuó: bloquear este click
                        longPressRunnable = null;
                        return true; // consumimos
                    }

                    // A short press selects the row first, then calls the callback with the stream
                    // captured at bind.
                    int adapterPos = getAdapterPosition();
                    if (adapterPos != RecyclerView.NO_POSITION) setSelectedPosition(adapterPos);

                    if (cb != null) cb.onClick(s);
                    longPressRunnable = null;
                    return true;
                }

                // Key actions other than down and up are not consumed.
                return false;
            });
        }

        // cancela cualquier long-press pendiente y resetea el bloqueo de click
        void clearLongPress() {
            // Removes any pending timer and resets the block flag, so a reused holder starts with
            // no pending long press.
            try {
                if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);
            } catch (Throwable t) { }
            longPressRunnable = null;
            blockNextClick = false;
        }

        /**
         * Desactiva temporalmente la capacidad de "clickable" para evitar
         * que el UP que sigue al long-press dispare onClick.
         * No toca foco ni visibilidad.
         */
        void temporarilyDisableClick() {
            // Clears the pressed look and turns clicking off for 250 ms, then the same handler
            // turns it back on. This keeps the click that follows a long press from firing.
            try {
                itemView.setPressed(false);
                // desactivamos clickable para bloquear el click siguiente
                itemView.setClickable(false);
                // re-habilitamos después de un breve delay
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        try { itemView.setClickable(true); } catch (Throwable ignored) {}
                    }
                }, 250); // 250ms
            } catch (Throwable ignored) {}
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_tv, parent, false);
        // Rows are made focusable so DPAD navigation can reach them and the key and focus
        // listeners receive events.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        LiveStream s = items.get(pos);

        // Texto y selección visual
        h.title.setText(s != null ? safe(s.getName()) : "");
        // The highlight is tied to the position, not to a stream id.
        boolean selected = (pos == selectedPos);
        h.itemView.setSelected(selected);
        h.itemView.setActivated(selected);

        // Cargar logo
        String iconUrl = (s != null) ? safe(s.getStreamIcon()) : "";
        // A blank or missing icon URL shows the default drawable without starting a load. Picasso
        // shows the same drawable while loading and on failure, and the catch covers anything the
        // load call throws directly.
        if (!TextUtils.isEmpty(iconUrl)) {
            try {
                Picasso.get()
                        .load(iconUrl)
                        .placeholder(R.drawable.default_channel_svg)
                        .error(R.drawable.default_channel_svg)
                        .into(h.logo);
            } catch (Throwable t) {
                h.logo.setImageResource(R.drawable.default_channel_svg);
            }
        } else {
            h.logo.setImageResource(R.drawable.default_channel_svg);
        }

        // ---------- Estado favorito (alpha) ----------
        final int streamId = (s != null) ? s.getStreamId() : 0;
        // A null stream gives id 0, which is never shown as a favourite and cannot be toggled.
        final PreferenceHelper prefs = h.prefs;
        boolean isFav = (prefs != null && streamId > 0) && prefs.isFavoriteLive(streamId);

        if (h.fav != null) {
            // Favourites are drawn fully opaque and others at 0.35 opacity; opacity is the only
            // favourite marker.
            h.fav.setAlpha(isFav ? 1.0f : 0.35f);

            // Tapping the marker toggles the favourite and redraws the row to update its opacity.
            h.fav.setOnClickListener(v -> {
                if (prefs == null || streamId <= 0) return;
                if (prefs.isFavoriteLive(streamId)) prefs.removeFavoriteLive(streamId);
                else prefs.addFavoriteLive(streamId);

                int p = h.getAdapterPosition();
                if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
            });
        }

        // ---------- Comportamiento click normal ----------
        h.itemView.setOnClickListener(v -> {
            // The flag swallows exactly one click and is reset here.
            if (h.blockNextClick) { h.blockNextClick = false; return; }
            int adapterPos = h.getAdapterPosition();
            if (adapterPos != RecyclerView.NO_POSITION) setSelectedPosition(adapterPos);
            if (cb != null) cb.onClick(s);
        });

        // habilitamos long-click clásico para mouse/tactil
        h.itemView.setLongClickable(true);
        // Returns false when there are no prefs or no valid id, so the long click is left to
        // default handling.
        h.itemView.setOnLongClickListener(v -> {
            if (prefs == null || streamId <= 0) return false;
            h.blockNextClick = true; // evita disparar UP-click después
            h.temporarilyDisableClick();
            if (prefs.isFavoriteLive(streamId)) prefs.removeFavoriteLive(streamId);
            else prefs.addFavoriteLive(streamId);
            int p = h.getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
            return true; // consumimos long click
        });

        // ---------- Key handler para D-PAD / Enter / NUMPAD_ENTER ----------
        // Bindeamos el handler avanzado que maneja long-press con DOWN/UP
        h.bindKeyHandler(s);

        // ---------- Focus listener ----------
        h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Reports the stream captured at bind each time this row gains focus.
            if (hasFocus && focusCb != null) focusCb.onFocus(s);
        });
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        // Cancels a timer started for the previously bound channel, so it cannot toggle that
        // channel's favourite after the holder is reused.
        super.onViewRecycled(holder);
        // limpiar cualquier runnable pendiente para evitar reuse issues
        try { holder.clearLongPress(); } catch (Throwable ignored) {}
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * The incoming list is copied into items; a null list leaves the adapter empty.
     */
    public void submit(List<LiveStream> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
        // A selection past the new end is dropped after the redraw, while one within range stays
        // on its position.
        if (selectedPos != RecyclerView.NO_POSITION && selectedPos >= items.size()) selectedPos = RecyclerView.NO_POSITION;
    }
}
