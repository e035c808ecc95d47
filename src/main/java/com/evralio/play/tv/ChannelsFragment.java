/*
 * Drives a three-column live TV browser: a category list, the channels of the chosen category, and
 * a program guide with a header for the highlighted program. loadFromPrefs reads categories and
 * streams from PreferenceHelper and puts two synthetic entries, Recentes and Favoritos, in front.
 * Each category choice runs a filter method that passes its result through submitChannelsToList
 * and then usually loads the EPG of the first channel from the Realm opened in onCreateView.
 * Picking a channel builds a stream URL from the saved server and credentials and hands it to the
 * attached ChannelHost, which also receives program info for its overlay. Categories whose names
 * look adult are gated by ParentalPinFragment: onPinSuccess only records the category, and
 * onResume opens it once this fragment is visible again; adult categories and streams are not
 * saved as the last selection.
 */
package com.evralio.play.tv;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.channel.EPGProgram;
import com.evralio.play.channel.GuideAdapter;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.RealmEpgRepository;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.EpgProgramRealm;
import com.evralio.play.models.LiveStream;
import com.evralio.play.parental.ParentalPinFragment;
import com.evralio.play.settings.CategoryPrefsHelper;
import com.evralio.play.view.LiveVerticalGridView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ParentalPinFragment.Callback so the PIN screen can report a successful PIN through
 * onPinSuccess and a category choice through onCategoryPicked.
 */
public class ChannelsFragment extends Fragment implements ParentalPinFragment.Callback {

    /**
     * Sentinel ids for the two synthetic categories, saved as the last category just like real
     * ids. They are not in storedCategories, so findCategoryById returns null for them and they
     * never count as adult.
     */
    private static final String FAV_CATEGORY_ID = "__FAV__";
    private static final String RECENT_CATEGORY_ID = "__RECENT__";

    private LiveVerticalGridView rvCategories;
    private LiveVerticalGridView rvChannels;
    private LiveVerticalGridView rvGuide;

    private TextView tvEpgTitle;
    private TextView tvEpgTime;
    private TextView tvEpgDesc;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;
    private GuideAdapter guideAdapter;

    private PreferenceHelper prefs;

    private ChannelHost host;

    /**
     * Categories left after CategoryPrefsHelper.applyLiveFilters, shown after the two synthetic
     * entries.
     */
    private final List<CategoryModel> categories = new ArrayList<>();
    /**
     * The stored categories before hiding, so a hidden adult category still marks its channels as
     * adult.
     */
    private final List<CategoryModel> storedCategories = new ArrayList<>();
    /**
     * Every stored stream, unfiltered; all channel filters and stream-id lookups search this list.
     */
    private final List<LiveStream> allChannels = new ArrayList<>();
    /**
     * The list given to categoryAdapter: Recentes at position 0, Favoritos at 1, then the filtered
     * categories from position 2.
     */
    private final List<CategoryModel> categoriesDisplay = new ArrayList<>();

    /**
     * Description of the current program from the most recent EPG load; reset to empty at the
     * start of each load and by clearEpgPanel.
     */
    private String lastNowDesc = "";

    /**
     * Opened in onCreateView and closed in onDestroyView, so EPG queries are valid only while the
     * view exists.
     */
    private Realm realm;

    /**
     * Set only by onPinSuccess and not cleared anywhere in this class, so after one correct PIN
     * adult categories open without asking again for the life of this fragment instance.
     */
    private boolean adultUnlockedThisSession = false;
    /**
     * The adult category that is waiting for the PIN; onPinSuccess prefers it over the id the PIN
     * screen passes back.
     */
    private String pendingAdultCategoryId = "";
    /**
     * Set by onPinSuccess and consumed by onResume. While it is non-empty, loadFromPrefs shows all
     * channels and stops early, because onResume runs after onCreateView and will apply this
     * category filter anyway.
     */
    private String pendingOpenCategoryId = "";

    /**
     * Lets onResume restore focus only on the first resume; loadFromPrefs bypasses it by passing
     * force.
     */
    private boolean restoredFocusOnce = false;

    /**
     * Copy of the list last given to channelAdapter, so zapInCurrentGrid steps through exactly
     * what is on screen.
     */
    private final List<LiveStream> currentShownChannels = new ArrayList<>();

    /**
     * Stream id of the last channel actually played by this instance, including adult channels,
     * which are not saved to preferences. zapInCurrentGrid checks it before the saved id.
     */
    private String sessionLastStreamId = "";

    /**
     * Raised by every submitChannelsToList and cleared by the next focus entry into rvChannels, so
     * the first entry after a new list lands on row 0 instead of an old selected index.
     */
    private boolean forceTopFocusOnChannelsNextEnter = false;

    /**
     * Implemented by the hosting activity. playLiveUrl gets the finished stream URL; onChannelInfo
     * is an empty default, so a host may ignore overlay data.
     */
    public interface ChannelHost {
        void playLiveUrl(String url);

        default void onChannelInfo(
                String channelName,
                String channelNum,
                String category,
                String channelLogo,
                String epgTitle,
                String epgStart,
                String epgEnd,
                String nextTitle,
                long startEpoch,
                long endEpoch
        ) {}
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the context does not implement ChannelHost, host stays null and playback and overlay
        // calls are silently skipped.
        if (context instanceof ChannelHost) host = (ChannelHost) context;
        // Created here because loadFromPrefs, run from onCreateView, calls prefs without a null
        // check; the fragment lifecycle runs onAttach first.
        prefs = new PreferenceHelper(context);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {

        View v = inflater.inflate(R.layout.fragment_channels, container, false);

        // A new Realm instance is taken on each view creation and released in onDestroyView.
        realm = Realm.getDefaultInstance();

        rvCategories = v.findViewById(R.id.rv_categories);
        rvChannels = v.findViewById(R.id.rv_channels);
        rvGuide = v.findViewById(R.id.rv_guide);

        tvEpgTitle = v.findViewById(R.id.tv_epg_title);
        tvEpgTime = v.findViewById(R.id.tv_epg_time);
        tvEpgDesc = v.findViewById(R.id.tv_epg_desc);

        // One column makes each grid behave as a vertical list.
        rvCategories.setNumColumns(1);
        rvChannels.setNumColumns(1);
        rvGuide.setNumColumns(1);

        rvCategories.setHasFixedSize(true);
        rvChannels.setHasFixedSize(true);
        rvGuide.setHasFixedSize(true);

        try { rvCategories.setLoop(false); } catch (Throwable ignored) {}
        try { rvChannels.setLoop(false); } catch (Throwable ignored) {}
        try { rvGuide.setLoop(false); } catch (Throwable ignored) {}

        // With FOCUS_AFTER_DESCENDANTS the grid itself can take focus when no row does, which
        // fires the focus listener set below; that listener then moves focus to a row.
        try { rvChannels.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); } catch (Throwable ignored) {}
        try { rvChannels.setFocusable(true); } catch (Throwable ignored) {}
        try { rvChannels.setFocusableInTouchMode(true); } catch (Throwable ignored) {}

        guideAdapter = new GuideAdapter();
        rvGuide.setAdapter(guideAdapter);

        // Highlighting a guide row only rewrites the header; the host overlay keeps the current
        // program.
        guideAdapter.setOnProgramSelectedListener(program -> {
            if (program == null) return;
            updateEpgHeader(program);
        });

        // Dispatch order matters: the two sentinels first, then the adult check, and only then
        // saving the id. An adult id is therefore never stored as the last category. Example:
        // clicking Favoritos gives cid "__FAV__" and runs filterFavoriteChannels, which saves the
        // id itself.
        categoryAdapter = new CategoryAdapter(category -> {
            String cid = (category != null) ? safe(category.getCategoryId()) : "";

            if (RECENT_CATEGORY_ID.equals(cid)) {
                try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
                if (prefs != null) prefs.saveLastLiveCategoryId(cid);
                filterRecentChannels();
                return;
            }

            if (FAV_CATEGORY_ID.equals(cid)) {
                try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
                filterFavoriteChannels();
                return;
            }

            // Adult categories are selected in the list but not opened here;
            // handleAdultCategoryClick either filters or asks for the PIN.
            if (isAdultCategory(category)) {
                try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
                handleAdultCategoryClick(cid);
                return;
            }

            if (prefs != null) prefs.saveLastLiveCategoryId(cid);

            try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
            filterChannelsByCategory(cid);
        });

        channelAdapter = new ChannelAdapter(channel -> {
            if (channel == null) return;

            // The EPG loads before the credential check, so the header and overlay update even
            // when nothing can be played.
            loadEpgForChannel(channel);

            String dns = safe(prefs.getServerDns());
            String u = safe(prefs.getUsername());
            String p = safe(prefs.getPassword());
            // The id comes from an int, so sid is never empty; the emptiness test only matters for
            // the three preference values.
            String sid = String.valueOf(channel.getStreamId());

            if (TextUtils.isEmpty(dns) || TextUtils.isEmpty(u) || TextUtils.isEmpty(p) || TextUtils.isEmpty(sid))
                return;

            // Recorded before the adult check, so zapping continues from an adult channel even
            // though preferences do not record it.
            sessionLastStreamId = sid;

            if (!isAdultChannel(channel)) {
                try { channelAdapter.setSelectedByStreamId(sid); } catch (Throwable ignored) {}
            }

            // Builds <dns>/live/<user>/<pass>/<streamId>.ts, with user and pass percent-encoded.
            // normalizeUrl supplies the single slash after the dns.
            String url = normalizeUrl(dns) + "live/" + Uri.encode(u) + "/" + Uri.encode(p) + "/" + sid + ".ts";

            // Recent history and the saved last stream are written only for non-adult channels,
            // which keeps adult channels out of Recentes and out of start-up restoration.
            try {
                if (prefs != null && !isAdultChannel(channel)) {
                    prefs.addRecentLiveStreamId(sid);
                }
            } catch (Throwable ignored) {}

            // Playback is requested before the last stream id is saved.
            if (host != null) host.playLiveUrl(url);

            if (prefs != null && !isAdultChannel(channel)) {
                prefs.saveLastStreamId(sid);
            }
        });

        // Focusing a channel row only previews its EPG; nothing plays until the row is clicked.
        channelAdapter.setOnChannelFocusListener(channel -> {
            if (channel == null) return;
            loadEpgForChannel(channel);
        });

        rvCategories.setAdapter(categoryAdapter);
        rvChannels.setAdapter(channelAdapter);

        // Runs when focus lands on the grid container itself, and moves it to the right row.
        rvChannels.setOnFocusChangeListener((vv, hasFocus) -> {
            if (!hasFocus) return;
            focusChannelsWhenEnter();
        });

        // Only ACTION_DOWN of DPAD_LEFT is consumed; returning true stops the default focus
        // search, so LEFT from the guide always goes back to the channel list. Key-up events and
        // other keys pass through.
        try {
            rvGuide.setOnKeyInterceptListener(ev -> {
                if (ev == null) return false;
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;

                if (ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusChannelsReturnFromGuide();
                    return true;
                }
                return false;
            });
        } catch (Throwable ignored) {}

        // DPAD_RIGHT is consumed even when the guide is empty; focusGuideWhenEnter then returns
        // without moving, so focus stays on the channel row.
        try {
            rvChannels.setOnKeyInterceptListener(ev -> {
                if (ev == null) return false;
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;

                if (ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusGuideWhenEnter();
                    return true;
                }
                return false;
            });
        } catch (Throwable ignored) {}

        // Needs all three adapters assigned above, because it submits lists and selections to
        // them.
        loadFromPrefs();
        return v;
    }

    /**
     * Clamps the position to the list, e.g. with 10 rows 15 becomes 9 and -3 becomes 0. It sets
     * the selection, scrolls, then asks the row view for focus.
     */
    private void focusChannelsAtPosition(final int posOriginal) {
        if (rvChannels == null) return;

        RecyclerView.Adapter<?> ad = rvChannels.getAdapter();
        if (ad == null || ad.getItemCount() <= 0) return;

        int count = ad.getItemCount();
        int pos = posOriginal;
        if (pos < 0) pos = 0;
        if (pos >= count) pos = count - 1;

        final int fpos = pos;

        try { rvChannels.setSelectedPosition(fpos); } catch (Throwable ignored) {}
        try { rvChannels.scrollToPosition(fpos); } catch (Throwable ignored) {}

        // Posted because the row for a position that was just scrolled to may not exist until the
        // next layout pass.
        rvChannels.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(fpos);
                    if (vh != null && vh.itemView != null) {
                        try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                        try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                        vh.itemView.requestFocus();
                        return;
                    }
                } catch (Throwable ignored) {}

                // One more try on a later message if the row still has no view holder.
                rvChannels.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(fpos);
                            if (vh != null && vh.itemView != null) {
                                try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                                try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                                vh.itemView.requestFocus();
                                return;
                            }
                        } catch (Throwable ignored) {}

                        // Last fallback: focus the grid itself, which hands focus back through its
                        // focus listener.
                        try { rvChannels.requestFocus(); } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /**
     * Goes back to the channel row chosen in the adapter first, then to the grid's own selection,
     * then to row 0; with no channels, focus goes to the category list instead.
     */
    private void focusChannelsReturnFromGuide() {
        if (rvChannels == null || rvGuide == null) return;

        RecyclerView.Adapter<?> ad = rvChannels.getAdapter();
        if (ad != null && ad.getItemCount() > 0) {

            int pos = RecyclerView.NO_POSITION;
            try { pos = (channelAdapter != null) ? channelAdapter.getSelectedPosition() : RecyclerView.NO_POSITION; } catch (Throwable ignored) {}
            if (pos == RecyclerView.NO_POSITION) {
                try { pos = rvChannels.getSelectedPosition(); } catch (Throwable ignored) {}
            }

            // Handles a stale index, e.g. a selection of 12 after the list shrank to 5 rows
            // becomes 0.
            if (pos == RecyclerView.NO_POSITION || pos >= ad.getItemCount()) pos = 0;

            focusChannelsAtPosition(pos);
            return;
        }

        if (rvCategories != null) rvCategories.requestFocus();
    }

    /**
     * Chooses the row when focus enters the channel grid: row 0 right after a new list is shown,
     * otherwise the adapter's selected row, falling back to 0 when it is missing or out of range.
     */
    private void focusChannelsWhenEnter() {
        if (rvChannels == null) return;
        if (channelAdapter == null) return;

        RecyclerView.Adapter<?> ad = rvChannels.getAdapter();
        if (ad == null || ad.getItemCount() <= 0) return;

        int count = ad.getItemCount();

        int pos = 0;
        if (forceTopFocusOnChannelsNextEnter) {
            pos = 0;
        } else {
            pos = channelAdapter.getSelectedPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= count) pos = 0;
        }

        // Cleared on every entry, so only the first entry after a list change is forced to the
        // top.
        forceTopFocusOnChannelsNextEnter = false;

        focusChannelsAtPosition(pos);
    }

    /**
     * Same clamp, scroll and two-step posted focus as focusChannelsAtPosition, for the guide grid.
     */
    private void focusGuideAtPosition(final int posOriginal) {
        if (rvGuide == null) return;

        RecyclerView.Adapter<?> ad = rvGuide.getAdapter();
        if (ad == null || ad.getItemCount() <= 0) return;

        int count = ad.getItemCount();
        int pos = posOriginal;
        if (pos < 0) pos = 0;
        if (pos >= count) pos = count - 1;

        final int fpos = pos;

        try { rvGuide.setSelectedPosition(fpos); } catch (Throwable ignored) {}
        try { rvGuide.scrollToPosition(fpos); } catch (Throwable ignored) {}

        rvGuide.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RecyclerView.ViewHolder vh = rvGuide.findViewHolderForAdapterPosition(fpos);
                    if (vh != null && vh.itemView != null) {
                        try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                        try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                        vh.itemView.requestFocus();
                        return;
                    }
                } catch (Throwable ignored) {}

                rvGuide.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RecyclerView.ViewHolder vh = rvGuide.findViewHolderForAdapterPosition(fpos);
                            if (vh != null && vh.itemView != null) {
                                try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                                try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                                vh.itemView.requestFocus();
                                return;
                            }
                        } catch (Throwable ignored) {}

                        try { rvGuide.requestFocus(); } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /**
     * Re-enters the guide at the row that was highlighted last, or row 0 when the grid has no
     * valid selection; an empty guide leaves focus where it is.
     */
    private void focusGuideWhenEnter() {
        if (rvGuide == null) return;

        RecyclerView.Adapter<?> ad = rvGuide.getAdapter();
        if (ad == null || ad.getItemCount() <= 0) return;

        int pos = 0;
        try {
            int cur = rvGuide.getSelectedPosition();
            if (cur != RecyclerView.NO_POSITION && cur < ad.getItemCount()) pos = cur;
        } catch (Throwable ignored) {}

        focusGuideAtPosition(pos);
    }

    /**
     * Resets the header and empties the guide but does not inform the host; callers send the
     * overlay update themselves.
     */
    private void clearEpgPanel() {
        tvEpgTitle.setText("Sem EPG");
        tvEpgTime.setText("Duração: --:-- - --:--");
        tvEpgDesc.setText("");

        guideAdapter.submit(new ArrayList<>());

        lastNowDesc = "";
    }

    /**
     * Rebuilds every list from preferences, restores the saved category, chooses the first channel
     * list, previews an EPG and restores focus.
     */
    private void loadFromPrefs() {
        List<CategoryModel> cats = prefs.getLiveCategories();
        List<LiveStream> chans = prefs.getLiveStreams();

        // The fields outlive the view, so each new view starts by clearing them before refilling.
        categories.clear();
        storedCategories.clear();
        allChannels.clear();

        if (cats != null) categories.addAll(cats);
        if (cats != null) storedCategories.addAll(cats);
        if (chans != null) allChannels.addAll(chans);

        // Applied to categories before they are copied into categoriesDisplay. The adult lookups
        // search storedCategories, which keeps the hidden ones.
        CategoryPrefsHelper.applyLiveFilters(requireContext(), categories);

        categoriesDisplay.clear();

        // Only the setters are guarded; the entry is added to the display list even if they throw.
        CategoryModel rec = new CategoryModel();
        try {
            rec.setCategoryId(RECENT_CATEGORY_ID);
            rec.setCategoryName("🕒 Recentes");
        } catch (Throwable ignored) {}
        categoriesDisplay.add(rec);

        CategoryModel fav = new CategoryModel();
        try {
            fav.setCategoryId(FAV_CATEGORY_ID);
            fav.setCategoryName("⭐ Favoritos");
        } catch (Throwable ignored) {}
        categoriesDisplay.add(fav);

        if (categories != null) categoriesDisplay.addAll(categories);

        // Positions in categoryAdapter are offset by two from positions in categories because of
        // the synthetic entries.
        categoryAdapter.submit(categoriesDisplay);

        String catSaved = (prefs != null) ? safe(prefs.getLastLiveCategoryId()) : "";
        // A saved adult category is replaced by Recentes and saved again, so a restart cannot open
        // adult channels without the PIN. Example: a saved "Adultos" id becomes "__RECENT__".
        if (!TextUtils.isEmpty(catSaved) && isAdultCategoryId(catSaved)) {
            try {
                catSaved = RECENT_CATEGORY_ID;
                if (prefs != null) prefs.saveLastLiveCategoryId(catSaved);
            } catch (Throwable ignored) {}
        }

        if (!TextUtils.isEmpty(catSaved)) {
            try { categoryAdapter.setSelectedByCategoryId(catSaved); } catch (Throwable ignored) {}
        }

        // Reached when the view is rebuilt on return from the PIN screen. All channels are shown
        // and EPG and focus restoration are skipped; onResume then opens the pending category.
        if (!TextUtils.isEmpty(pendingOpenCategoryId)) {
            submitChannelsToList(allChannels);

            String sid = (prefs != null) ? prefs.getLastStreamId() : null;
            if (!TextUtils.isEmpty(sid)) {
                try { channelAdapter.setSelectedByStreamId(sid); } catch (Throwable ignored) {}
            }
            return;
        }

        // Picks the channel list: Recentes, Favoritos, a saved or first real category, or all
        // non-adult channels when no category is left after filtering.
        if (RECENT_CATEGORY_ID.equals(catSaved)) {
            filterRecentChannels();
        } else if (FAV_CATEGORY_ID.equals(catSaved)) {
            filterFavoriteChannels();
        } else if (!categories.isEmpty()) {
            String cid = catSaved;
            if (TextUtils.isEmpty(cid)) cid = safe(categories.get(0).getCategoryId());

            // A saved id whose category was hidden by the filters still shows its channels,
            // because filterChannelsByCategory searches allChannels, not categories.
            CategoryModel first = categories.get(0);
            // With nothing saved and an adult category first, all non-adult channels are shown
            // instead of opening that category.
            if (TextUtils.isEmpty(catSaved) && first != null && isAdultCategory(first)) {
                // With nothing saved and an adult category first, all non-adult channels are shown
                // instead of opening that category.
                submitChannelsToList(nonAdultChannels());
            } else {
                filterChannelsByCategory(cid);
            }
        } else {
            submitChannelsToList(nonAdultChannels());
        }

        // Runs after the filter above, so this EPG replaces the one the filter loaded for the
        // first shown channel. The saved stream is looked up in allChannels, not only in the shown
        // list.
        String lastId = prefs.getLastStreamId();
        if (!TextUtils.isEmpty(lastId)) {
            LiveStream found = null;
            for (int i = 0; i < allChannels.size(); i++) {
                LiveStream ch = allChannels.get(i);
                if (ch == null) continue;
                if (String.valueOf(ch.getStreamId()).equals(lastId)) {
                    found = ch;
                    break;
                }
            }
            if (found != null) {
                loadEpgForChannel(found);
            }
        } else {
            if (!allChannels.isEmpty()) {
                loadEpgForChannel(allChannels.get(0));
            }
        }

        // force bypasses restoredFocusOnce, so every rebuilt view restores selection and focus.
        restoreSelectionAndFocus(true);
    }

    /**
     * Shows the channels whose category id matches exactly. The id is saved unless it belongs to
     * an adult category.
     */
    private void filterChannelsByCategory(String categoryId) {
        if (prefs != null && !isAdultCategoryId(categoryId)) prefs.saveLastLiveCategoryId(categoryId);

        // An empty id shows every channel, adult ones included, and loads no EPG.
        if (TextUtils.isEmpty(categoryId)) {
            submitChannelsToList(allChannels);

            String lastId = prefs != null ? prefs.getLastStreamId() : null;
            if (!TextUtils.isEmpty(lastId)) {
                try { channelAdapter.setSelectedByStreamId(lastId); } catch (Throwable ignored) {}
            }

            ensureChannelSelectionForList(allChannels);
            return;
        }

        List<LiveStream> filtered = new ArrayList<>();
        for (int i = 0; i < allChannels.size(); i++) {
            LiveStream ch = allChannels.get(i);
            if (ch == null) continue;

            if (categoryId.equals(safe(ch.getCategoryId()))) filtered.add(ch);
        }

        submitChannelsToList(filtered);

        // Tries to reselect the saved stream; ensureChannelSelectionForList then supplies a
        // selection if none is in range.
        String lastId = prefs != null ? prefs.getLastStreamId() : null;
        if (!TextUtils.isEmpty(lastId)) {
            try { channelAdapter.setSelectedByStreamId(lastId); } catch (Throwable ignored) {}
        }

        ensureChannelSelectionForList(filtered);

        // The preview is for the first channel in the list, not the selected one.
        if (!filtered.isEmpty()) {
            loadEpgForChannel(filtered.get(0));
        } else {
            clearEpgPanel();
            // Empty channel fields tell the host there is no channel to describe.
            sendToHostOverlay("", "", "", "", "Sem EPG", "", "", "-", 0, 0);
        }
    }

    /**
     * Keeps channels with a positive stream id that preferences mark as favorite, in allChannels
     * order; there is no adult check in this filter.
     */
    private void filterFavoriteChannels() {
        if (prefs != null) prefs.saveLastLiveCategoryId(FAV_CATEGORY_ID);

        List<LiveStream> filtered = new ArrayList<>();
        for (int i = 0; i < allChannels.size(); i++) {
            LiveStream ch = allChannels.get(i);
            if (ch == null) continue;

            int sid = ch.getStreamId();
            if (sid <= 0) continue;

            if (prefs != null && prefs.isFavoriteLive(sid)) {
                filtered.add(ch);
            }
        }

        submitChannelsToList(filtered);

        String lastId = prefs != null ? prefs.getLastStreamId() : null;
        if (!TextUtils.isEmpty(lastId)) {
            try { channelAdapter.setSelectedByStreamId(lastId); } catch (Throwable ignored) {}
        }

        ensureChannelSelectionForList(filtered);

        if (!filtered.isEmpty()) {
            loadEpgForChannel(filtered.get(0));
        } else {
            clearEpgPanel();
            sendToHostOverlay("", "", "", "", "Sem EPG", "", "", "-", 0, 0);
        }
    }

    /**
     * Builds the list in the order of the stored recent ids. Ids with no matching channel, and
     * adult channels, are dropped.
     */
    private void filterRecentChannels() {
        if (prefs != null) prefs.saveLastLiveCategoryId(RECENT_CATEGORY_ID);

        List<String> recentIds = (prefs != null) ? prefs.getRecentLiveStreamIds() : new ArrayList<>();
        List<LiveStream> filtered = new ArrayList<>();

        if (recentIds != null) {
            for (int i = 0; i < recentIds.size(); i++) {
                String sid = recentIds.get(i);
                if (TextUtils.isEmpty(sid)) continue;

                LiveStream ch = findChannelByStreamId(sid);
                if (ch == null) continue;
                if (isAdultChannel(ch)) continue;

                filtered.add(ch);
            }
        }

        submitChannelsToList(filtered);

        String lastId = (prefs != null) ? prefs.getLastStreamId() : null;
        if (!TextUtils.isEmpty(lastId)) {
            try { channelAdapter.setSelectedByStreamId(lastId); } catch (Throwable ignored) {}
        }

        ensureChannelSelectionForList(filtered);

        if (!filtered.isEmpty()) {
            loadEpgForChannel(filtered.get(0));
        } else {
            clearEpgPanel();
            // Unlike the other empty cases, the overlay title reads "Sem recentes".
            sendToHostOverlay("", "", "", "", "Sem recentes", "", "", "-", 0, 0);
        }
    }

    /**
     * Compares the text against the decimal form of each int id, so "0042" does not match id 42.
     */
    private LiveStream findChannelByStreamId(String sid) {
        if (TextUtils.isEmpty(sid)) return null;

        for (int i = 0; i < allChannels.size(); i++) {
            LiveStream ch = allChannels.get(i);
            if (ch == null) continue;
            if (sid.equals(String.valueOf(ch.getStreamId()))) return ch;
        }
        return null;
    }

    /**
     * Keeps the current selection when its index is within the list size; only the index range is
     * checked. Otherwise selects the first non-adult channel. Example: with 3 rows and selection
     * 5, the first non-adult row is chosen; if every row is adult, nothing is selected.
     */
    private void ensureChannelSelectionForList(List<LiveStream> list) {
        if (list == null || list.isEmpty()) return;
        if (channelAdapter == null) return;

        try {
            int cur = channelAdapter.getSelectedPosition();
            if (cur != RecyclerView.NO_POSITION) {
                if (cur < list.size()) return;
            }
        } catch (Throwable ignored) {}

        for (int i = 0; i < list.size(); i++) {
            LiveStream ch = list.get(i);
            if (ch == null) continue;

            if (isAdultChannel(ch)) continue;

            String sid = String.valueOf(ch.getStreamId());
            if (TextUtils.isEmpty(sid)) continue;

            try {
                channelAdapter.setSelectedByStreamId(sid);
            } catch (Throwable ignored) {}

            return;
        }
    }

    /**
     * Remembers the category for onPinSuccess. It filters at once when this session is already
     * unlocked, otherwise it opens the PIN screen.
     */
    private void handleAdultCategoryClick(String categoryId) {
        pendingAdultCategoryId = (categoryId == null) ? "" : categoryId;

        try { categoryAdapter.setSelectedByCategoryId(pendingAdultCategoryId); } catch (Throwable ignored) {}

        if (adultUnlockedThisSession) {
            filterChannelsByCategory(pendingAdultCategoryId);
        } else {
            openParentalPinScreen(pendingAdultCategoryId);
        }
    }

    /**
     * Replaces the main container with the PIN screen and adds it to the back stack, so Back
     * returns here. The target fragment lets the PIN screen reach this callback.
     * commitAllowingStateLoss commits even after state was saved, at the cost of losing the change
     * if state is restored.
     */
    private void openParentalPinScreen(String categoryId) {
        if (getActivity() == null) return;

        ParentalPinFragment f = ParentalPinFragment.newInstance(categoryId);
        f.setTargetFragment(this, 101);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_active_fragment, f)
                .addToBackStack("pin_parental")
                .commitAllowingStateLoss();
    }

    /**
     * Records the unlock and the category but does not filter; onResume applies it once this
     * fragment is shown again.
     */
    @Override
    public void onPinSuccess(String categoryId) {
        adultUnlockedThisSession = true;

        String cid = safe(pendingAdultCategoryId);
        if (TextUtils.isEmpty(cid)) cid = safe(categoryId);

        pendingOpenCategoryId = cid;

        try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
    }

    /**
     * Same dispatch as the category click handler. An id with no stored category counts as
     * non-adult, so it is saved and filtered normally.
     */
    @Override
    public void onCategoryPicked(String categoryId) {
        String cid = (categoryId == null) ? "" : categoryId;

        if (RECENT_CATEGORY_ID.equals(cid)) {
            try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
            if (prefs != null) prefs.saveLastLiveCategoryId(cid);
            filterRecentChannels();
            return;
        }

        if (FAV_CATEGORY_ID.equals(cid)) {
            try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}
            filterFavoriteChannels();
            return;
        }

        CategoryModel c = findCategoryById(cid);
        if (prefs != null && (c == null || !isAdultCategory(c))) prefs.saveLastLiveCategoryId(cid);

        try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}

        if (c != null && isAdultCategory(c)) {
            handleAdultCategoryClick(cid);
            return;
        }

        filterChannelsByCategory(cid);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending id is cleared before filtering so it is applied only once.
        if (!TextUtils.isEmpty(pendingOpenCategoryId)) {
            String cid = pendingOpenCategoryId;
            pendingOpenCategoryId = "";

            if (prefs != null && !isAdultCategoryId(cid)) prefs.saveLastLiveCategoryId(cid);
            try { categoryAdapter.setSelectedByCategoryId(cid); } catch (Throwable ignored) {}

            filterChannelsByCategory(cid);
        }

        // false means only the first resume restores focus; later resumes leave focus alone.
        restoreSelectionAndFocus(false);
    }

    /**
     * Selects the saved category and stream in the adapters, then on the next message scrolls both
     * grids and focuses the selected channel row. The category grid is only scrolled, so the
     * channel row keeps focus.
     */
    private void restoreSelectionAndFocus(boolean force) {
        if (!force && restoredFocusOnce) return;
        restoredFocusOnce = true;

        if (rvCategories == null || rvChannels == null) return;

        String catId = (prefs != null) ? safe(prefs.getLastLiveCategoryId()) : "";
        String streamId = (prefs != null) ? prefs.getLastStreamId() : null;

        if (!TextUtils.isEmpty(catId)) {
            try { categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
        }

        if (!TextUtils.isEmpty(streamId)) {
            try { channelAdapter.setSelectedByStreamId(streamId); } catch (Throwable ignored) {}
        }

        // Posted so the adapter changes are laid out before view holders are looked up; a row that
        // is still off-layout gets no focus here.
        rvChannels.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int pos = channelAdapter.getSelectedPosition();

                    if (pos != RecyclerView.NO_POSITION) {
                        try { rvChannels.setSelectedPosition(pos); } catch (Throwable ignored) {}
                        rvChannels.scrollToPosition(pos);

                        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(pos);
                        if (vh != null && vh.itemView != null) {
                            try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                            try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                            vh.itemView.requestFocus();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });

        rvCategories.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int cpos = categoryAdapter.getSelectedPosition();

                    if (cpos != RecyclerView.NO_POSITION) {
                        try { rvCategories.setSelectedPosition(cpos); } catch (Throwable ignored) {}
                        rvCategories.scrollToPosition(cpos);
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Fills the header and guide from the Realm EPG for the channel's EPG id and sends the same
     * data to the host overlay. A channel without an EPG id clears the panel but still sends its
     * name, number and logo.
     */
    private void loadEpgForChannel(LiveStream channel) {
        if (channel == null) return;

        String epgChannelId = safe(channel.getEpgChannelId());

        String channelName = safe(channel.getName());
        // Example: stream id 205 is shown as "#205".
        String channelNum = "#" + channel.getStreamId();
        String channelLogo = safe(channel.getStreamIcon());

        if (TextUtils.isEmpty(epgChannelId)) {
            clearEpgPanel();
            sendToHostOverlay(channelName, channelNum, "", channelLogo, "Sem EPG", "", "", "-", 0, 0);
            return;
        }

        EpgProgramRealm now = RealmEpgRepository.getCurrentProgram(realm, epgChannelId);

        String nowTitle = "Sem EPG";
        String nowStart = "";
        String nowEnd = "";
        long nowStartEpoch = 0;
        long nowEndEpoch = 0;

        lastNowDesc = "";

        if (now != null) {
            nowTitle = safe(now.getTitle());
            nowStart = safe(now.getStartStr());
            nowEnd = safe(now.getEndStr());
            nowStartEpoch = now.getStartEpoch();
            nowEndEpoch = now.getEndEpoch();
            lastNowDesc = safe(now.getDesc());

            updateEpgHeader(new EPGProgram(nowTitle, nowStart, nowEnd, lastNowDesc));
        } else {
            // Same text as clearEpgPanel; the guide is not emptied here because it is replaced
            // below.
            tvEpgTitle.setText("Sem EPG");
            tvEpgTime.setText("Duração: --:-- - --:--");
            tvEpgDesc.setText("");
        }

        RealmResults<EpgProgramRealm> upcoming = RealmEpgRepository.getUpcomingPrograms(realm, epgChannelId);

        List<EPGProgram> guideList = new ArrayList<>();

        String nextTitle = "-";

        if (upcoming != null) {
            for (int i = 0; i < upcoming.size(); i++) {
                EpgProgramRealm r = upcoming.get(i);
                if (r == null) continue;

                guideList.add(new EPGProgram(
                        safe(r.getTitle()),
                        safe(r.getStartStr()),
                        safe(r.getEndStr()),
                        safe(r.getDesc())
                ));
            }

            // The overlay's next title is the second upcoming entry when there are at least two,
            // otherwise the only one. Example: [A, B, C] gives "B", [A] gives "A", and no entries
            // leave "-".
            if (upcoming.size() > 1) {
                EpgProgramRealm second = upcoming.get(1);
                if (second != null) nextTitle = safe(second.getTitle());
            } else if (upcoming.size() == 1) {
                EpgProgramRealm first = upcoming.get(0);
                if (first != null) nextTitle = safe(first.getTitle());
            }
        }

        guideAdapter.submit(guideList);

        // Every call in this class passes an empty category to the host.
        sendToHostOverlay(channelName, channelNum, "", channelLogo, nowTitle, nowStart, nowEnd, nextTitle, nowStartEpoch, nowEndEpoch);
    }

    /**
     * Missing times show as placeholders, e.g. start "20:00" with an empty end gives "Duração:
     * 20:00 - --:--".
     */
    private void updateEpgHeader(EPGProgram program) {
        if (program == null) return;

        tvEpgTitle.setText(safe(program.getTitle()));

        String start = safe(program.getStart());
        String end = safe(program.getEnd());

        String t = "Duração: " + (TextUtils.isEmpty(start) ? "--:--" : start) + " - " + (!TextUtils.isEmpty(end) ? end : "--:--");
        tvEpgTime.setText(t);

        tvEpgDesc.setText(safe(program.getDesc()));
    }

    /**
     * Replaces null strings with empty ones so the host never receives null text.
     */
    private void sendToHostOverlay(
            String channelName,
            String channelNum,
            String category,
            String channelLogo,
            String epgTitle,
            String epgStart,
            String epgEnd,
            String nextTitle,
            long startEpoch,
            long endEpoch
    ) {
        if (host == null) return;

        host.onChannelInfo(
                channelName != null ? channelName : "",
                channelNum != null ? channelNum : "",
                category != null ? category : "",
                channelLogo != null ? channelLogo : "",
                epgTitle != null ? epgTitle : "",
                epgStart != null ? epgStart : "",
                epgEnd != null ? epgEnd : "",
                nextTitle != null ? nextTitle : "",
                startEpoch,
                endEpoch
        );
    }

    /**
     * Keeps currentShownChannels in step with the adapter and forces the next focus entry to the
     * top row.
     */
    private void submitChannelsToList(List<LiveStream> list) {
        channelAdapter.submit(list);

        currentShownChannels.clear();
        if (list != null) currentShownChannels.addAll(list);

        forceTopFocusOnChannelsNextEnter = true;
    }

    private List<LiveStream> nonAdultChannels() {
        List<LiveStream> list = new ArrayList<>();
        for (LiveStream ch : allChannels) {
            if (!isAdultChannel(ch)) list.add(ch);
        }
        return list;
    }

    /**
     * Case-insensitive substring test on the category name only. Example: "Filmes XXX" lowercases
     * to "filmes xxx", which contains "xxx", so it is adult.
     */
    private boolean isAdultCategory(CategoryModel cat) {
        if (cat == null) return false;

        String name = safe(cat.getCategoryName()).toLowerCase();

        return name.contains("adult")
                || name.contains("adulto")
                || name.contains("adultos")
                || name.contains("xxx")
                || name.contains("+18")
                || name.contains("18+")
                || name.contains("porn")
                || name.contains("sexo")
                || name.contains("erotic")
                || name.contains("erotico");
    }

    /**
     * Unknown or empty ids, including the two sentinels, count as non-adult.
     */
    private boolean isAdultCategoryId(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) return false;

        CategoryModel c = findCategoryById(categoryId);
        if (c != null) return isAdultCategory(c);

        return false;
    }

    /**
     * A channel is adult when its category id resolves to an adult category; a channel with no
     * category or an unknown category is not.
     */
    private boolean isAdultChannel(LiveStream channel) {
        if (channel == null) return false;

        String cid = safe(channel.getCategoryId());
        if (TextUtils.isEmpty(cid)) return false;

        CategoryModel c = findCategoryById(cid);
        if (c != null) return isAdultCategory(c);

        return false;
    }

    /**
     * Searches storedCategories, so categories hidden by the live filters are still found.
     */
    private CategoryModel findCategoryById(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) return null;

        for (int i = 0; i < storedCategories.size(); i++) {
            CategoryModel c = storedCategories.get(i);
            if (c == null) continue;

            if (categoryId.equals(safe(c.getCategoryId()))) return c;
        }

        return null;
    }

    /**
     * Turns null into an empty string and trims whitespace from the rest.
     */
    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private String normalizeUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.length() == 0) return "";
        if (!url.endsWith("/")) url += "/";
        return url;
    }

    /**
     * Like restoreSelectionAndFocus, but it falls back to the grid when the channel row has no
     * view, and to the category list when no channel is selected.
     */
    public void requestFocusOnLastSelection() {
        if (rvChannels == null || rvCategories == null) return;
        if (prefs == null) return;

        String catId = safe(prefs.getLastLiveCategoryId());
        String streamId = prefs.getLastStreamId();

        try { if (!TextUtils.isEmpty(catId)) categoryAdapter.setSelectedByCategoryId(catId); } catch (Throwable ignored) {}
        try { if (!TextUtils.isEmpty(streamId)) channelAdapter.setSelectedByStreamId(streamId); } catch (Throwable ignored) {}

        rvChannels.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int ch = channelAdapter != null ? channelAdapter.getSelectedPosition() : RecyclerView.NO_POSITION;

                    if (ch != RecyclerView.NO_POSITION) {
                        try { rvChannels.setSelectedPosition(ch); } catch (Throwable ignored) {}
                        rvChannels.scrollToPosition(ch);

                        RecyclerView.ViewHolder vh = rvChannels.findViewHolderForAdapterPosition(ch);
                        if (vh != null && vh.itemView != null) {
                            try { vh.itemView.setFocusable(true); } catch (Throwable ignored) {}
                            try { vh.itemView.setFocusableInTouchMode(true); } catch (Throwable ignored) {}
                            vh.itemView.requestFocus();
                        } else {
                            rvChannels.requestFocus();
                        }
                        return;
                    }

                    int cat = categoryAdapter != null ? categoryAdapter.getSelectedPosition() : RecyclerView.NO_POSITION;

                    if (cat != RecyclerView.NO_POSITION) {
                        try { rvCategories.setSelectedPosition(cat); } catch (Throwable ignored) {}
                        rvCategories.scrollToPosition(cat);

                        RecyclerView.ViewHolder vh = rvCategories.findViewHolderForAdapterPosition(cat);
                        if (vh != null && vh.itemView != null) {
                            vh.itemView.requestFocus();
                        } else {
                            rvCategories.requestFocus();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // The next onCreateView opens a fresh instance.
            if (realm != null && !realm.isClosed()) realm.close();
        } catch (Throwable ignored) {}
        realm = null;
    }

    /**
     * Steps through the shown list, or all non-adult channels if it is empty, and wraps at both
     * ends. With 5 channels, forward from index 4 plays index 0 and back from index 0 plays index
     * 4. An unknown current id counts as index 0, so forward plays index 1. Returns true even when
     * playback is skipped for missing credentials.
     */
    public boolean zapInCurrentGrid(boolean forward) {
        if (prefs == null) return false;

        List<LiveStream> list = currentShownChannels;
        if (list == null || list.isEmpty()) list = nonAdultChannels();
        if (list == null || list.isEmpty()) return false;

        // The in-session id comes first because adult plays are never saved to preferences.
        String lastId = !TextUtils.isEmpty(sessionLastStreamId) ? sessionLastStreamId : prefs.getLastStreamId();

        int idx = -1;
        if (!TextUtils.isEmpty(lastId)) {
            for (int i = 0; i < list.size(); i++) {
                LiveStream ch = list.get(i);
                if (ch == null) continue;

                if (lastId.equals(String.valueOf(ch.getStreamId()))) {
                    idx = i;
                    break;
                }
            }
        }

        if (idx < 0) idx = 0;

        int next = forward ? (idx + 1) : (idx - 1);

        if (next < 0) next = list.size() - 1;
        if (next >= list.size()) next = 0;

        LiveStream ch = list.get(next);
        if (ch == null) return false;

        // Delegates to the same steps as a click; the method still returns true when that call
        // stops for missing credentials.
        playChannelInternal(ch);
        return true;
    }

    /**
     * Repeats the click handler's steps for a channel chosen in code: EPG preview, credential
     * check, URL build, recent history, playback, then saving the last stream.
     */
    private void playChannelInternal(LiveStream channel) {
        if (channel == null || prefs == null) return;

        loadEpgForChannel(channel);

        String dns = safe(prefs.getServerDns());
        String u = safe(prefs.getUsername());
        String p = safe(prefs.getPassword());
        String sid = String.valueOf(channel.getStreamId());

        if (TextUtils.isEmpty(dns) || TextUtils.isEmpty(u) || TextUtils.isEmpty(p) || TextUtils.isEmpty(sid))
            return;

        // Set before the adult check, as in the click handler, so consecutive zaps keep moving
        // even through adult channels.
        sessionLastStreamId = sid;

        if (!isAdultChannel(channel)) {
            try { channelAdapter.setSelectedByStreamId(sid); } catch (Throwable ignored) {}
        }

        // Same URL format as the click handler.
        String url = normalizeUrl(dns) + "live/" + Uri.encode(u) + "/" + Uri.encode(p) + "/" + sid + ".ts";

        try {
            if (prefs != null && !isAdultChannel(channel)) {
                prefs.addRecentLiveStreamId(sid);
            }
        } catch (Throwable ignored) {}

        if (host != null) host.playLiveUrl(url);

        // Adult channels still play but are not saved as the last stream.
        if (prefs != null && !isAdultChannel(channel)) {
            prefs.saveLastStreamId(sid);
        }
    }
}
