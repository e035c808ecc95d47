/*
 * Lets a TV user search the live channels stored in preferences with an on-screen keyboard, then
 * play one. Key views in the keyboard include get click listeners that append their text to
 * edtQuery. Each change runs applyFilter, which rebuilds filtered from allChannels and submits it
 * to the adapter. Enter sets userWantsResultsFocus and moves focus to the results, and any typing
 * or delete clears that flag. Choosing a result builds a stream URL from the stored server,
 * username and password and hands it to a SearchHost, which must be the host activity.
 */
package com.evralio.play.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;

import java.util.ArrayList;
import java.util.List;

public class OnlyTvSearchFragment extends Fragment {

    /**
     * Must be implemented by the host activity. Otherwise host stays null and picking a channel
     * does nothing.
     */
    public interface SearchHost {
        void playLiveUrl(String url);
        default void onSearchChannelFocused(LiveStream ch) {}
    }

    private static final String TAG = "OnlyTvSearchFragment";

    private EditText edtQuery;
    private VerticalGridView rvResults;
    private View tecladoInclude;

    private PreferenceHelper prefs;

    private OnlyTvSearchResultAdapter adapter;

    /**
     * Loaded once per view creation. filtered is rebuilt from this list on every query and passed
     * to the adapter.
     */
    private final List<LiveStream> allChannels = new ArrayList<>();
    private final List<LiveStream> filtered = new ArrayList<>();

    private SearchHost host;
    /**
     * Set by Enter and cleared by any other key, so applyFilter pulls focus into the results only
     * after Enter.
     */
    private boolean userWantsResultsFocus = false;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SearchHost) host = (SearchHost) context;
        prefs = new PreferenceHelper(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_only_tv_search, container, false);

        edtQuery = v.findViewById(R.id.editTextText4);
        tecladoInclude = v.findViewById(R.id.teclado_pesquisa); // <include> root
        rvResults = v.findViewById(R.id.rv_resultados_pesquisa);

        if (edtQuery != null) {
            edtQuery.setText("");
        }

        // Clicking a result plays that channel.
        adapter = new OnlyTvSearchResultAdapter(ch -> playChannel(ch));

        if (rvResults != null) {
            rvResults.setAdapter(adapter);
            rvResults.setFocusable(true);
            rvResults.setFocusableInTouchMode(true);
        }

        // 1) carrega todos os canais do prefs
        loadAllChannelsFromPrefs();

        // 2) conecta botões do teclado
        bindKeyboard(v);

        // 3) primeira renderização (lista completa)
        applyFilter("");

        return v;
    }

    /**
     * Load errors are logged and leave the list empty, so the screen still opens, just with no
     * results.
     */
    private void loadAllChannelsFromPrefs() {
        allChannels.clear();
        try {
            List<LiveStream> streams = (prefs != null) ? prefs.getLiveStreams() : null;
            if (streams != null) allChannels.addAll(streams);
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao carregar LiveStreams do PreferenceHelper", t);
        }
        Log.d(TAG, "allChannels.size=" + allChannels.size());
    }

    private void bindKeyboard(View root) {
        if (root == null) return;

        View btnDel = root.findViewById(R.id.btn_backspace);
        View btnEnter = root.findViewById(R.id.btn_enter);

        if (btnDel != null) {
            // Each button sets or clears the focus flag before it acts.
            btnDel.setOnClickListener(v -> { userWantsResultsFocus = false; backspace(); });
        }
        if (btnEnter != null) {
            btnEnter.setOnClickListener(v -> { userWantsResultsFocus = true; focusResults(); });
        }

        // garante que todos TextViews e o imageView14 (space) emitem a letra ao clicar
        if (tecladoInclude != null) {
            attachKeyListenersRecursive(tecladoInclude);
        }

        // BACKSPACE físico no campo apaga o último caractere
        if (edtQuery != null) {
            edtQuery.setOnKeyListener((v, keyCode, event) -> {
                // Deletes on ACTION_UP only and swallows the ACTION_DOWN, so one physical delete
                // removes one character. All other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) return true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) { userWantsResultsFocus = false; backspace(); return true; }
                }
                return false;
            });
        }
    }

    private void attachKeyListenersRecursive(View v) {
        if (v == null) return;

        // Only views that are both clickable and focusable become keys. The backspace and enter
        // ids are skipped so the listeners set on them above are not replaced.
        if (v.isClickable() && v.isFocusable()) {
            int id = v.getId();
            if (id != R.id.btn_backspace && id != R.id.btn_enter) {
                v.setOnClickListener(view -> {
                    userWantsResultsFocus = false;
                    handleVirtualKeyClick(view);
                });
            }
        }

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                attachKeyListenersRecursive(g.getChildAt(i));
            }
        }
    }

    private void handleVirtualKeyClick(View v) {
        if (v == null) return;

        CharSequence cs = null;
        try {
            if (v instanceof TextView) cs = ((TextView) v).getText();
        } catch (Throwable ignore) {}

        // The space key is found by its id, because it is an image with no text.
        if (v.getId() == R.id.imageView14) {
            appendChar(" ");
            return;
        }

        if (cs == null) return;
        String s = cs.toString();
        if (TextUtils.isEmpty(s)) return;
        // The whole label is appended, so a key whose text has several characters adds all of
        // them.
        appendChar(s);
    }

    private void appendChar(String s) {
        if (edtQuery == null) return;

        String cur = (edtQuery.getText() != null) ? edtQuery.getText().toString() : "";
        String next = cur + (s != null ? s : "");
        // setText replaces the whole text, and the filter then follows the new value.
        edtQuery.setText(next);

        // filtra sempre que muda
        applyFilter(next);
    }

    private void backspace() {
        if (edtQuery == null) return;

        String cur = (edtQuery.getText() != null) ? edtQuery.getText().toString() : "";
        if (cur.length() == 0) return;

        String next = cur.substring(0, cur.length() - 1);
        edtQuery.setText(next);

        applyFilter(next);
    }

    private void applyFilter(String query) {
        // The match is trimmed and case-insensitive. An empty or whitespace-only query shows every
        // channel.
        String q = (query == null) ? "" : query.trim().toLowerCase();

        filtered.clear();

        if (TextUtils.isEmpty(q)) {
            filtered.addAll(allChannels);
        } else {
            for (int i = 0; i < allChannels.size(); i++) {
                LiveStream ch = allChannels.get(i);
                if (ch == null) continue;

                String name = safe(ch.getName()).toLowerCase();
                // For example, the query "12" matches stream ids 12, 112 or 1203, and any name
                // that contains "12".
                String id = String.valueOf(ch.getStreamId());

                // casa por nome ou pelo stream id
                if (name.contains(q) || id.contains(q)) {
                    filtered.add(ch);
                }
            }
        }

        adapter.submit(filtered);

        // se o usuário clicou ENTER explicitamente, focar a lista de resultados
        if (userWantsResultsFocus && rvResults != null && adapter.getItemCount() > 0) {
            // Posted so that focus moves after the adapter has had a chance to lay out the new
            // items. It is skipped when there are no results.
            rvResults.post(() -> {
                try {
                    rvResults.requestFocus();
                    rvResults.setSelectedPosition(0);
                } catch (Throwable ignore) {}
            });
        }
    }

    /**
     * Called directly by Enter, so focus moves even when the list is empty. The first row is
     * selected only when there are items.
     */
    private void focusResults() {
        if (rvResults != null) {
            rvResults.requestFocus();
            try {
                if (adapter != null && adapter.getItemCount() > 0) rvResults.setSelectedPosition(0);
            } catch (Throwable ignore) {}
        }
    }

    private void playChannel(LiveStream ch) {
        // A missing channel, prefs or host aborts without any message.
        if (ch == null || prefs == null || host == null) return;

        String serverDns = safe(prefs.getServerDns());
        String username = safe(prefs.getUsername());
        String password = safe(prefs.getPassword());
        String streamId  = String.valueOf(ch.getStreamId());

        // A missing server or any missing credential aborts without playing.
        if (TextUtils.isEmpty(serverDns) || TextUtils.isEmpty(username)
                || TextUtils.isEmpty(password) || TextUtils.isEmpty(streamId)) {
            return;
        }


        String base = normalizeUrl(serverDns);
        // The result has the shape base/live/username/password/streamId.ts, with username and
        // password percent-encoded. For example, base "host" with user u, password p and id 42
        // gives "host/live/u/p/42.ts".
        String url = base + "live/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + streamId + ".ts";

        host.playLiveUrl(url);

        try {
            // Saved after the URL is handed off, and a failed save does not undo playback.
            prefs.saveLastStreamId(streamId);
        } catch (Throwable ignore) {}
    }

    private String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * Ensures exactly one trailing slash so that "live/" joins correctly. For example, "host"
     * becomes "host/", and "host/" stays as it is.
     */
    private String normalizeUrl(String base) {
        if (base == null) return "";
        String b = base.trim();
        if (b.length() == 0) return "";
        return b.endsWith("/") ? b : (b + "/");
    }
}
